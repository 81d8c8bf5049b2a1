package unnamed;

/**
 * Which record and device-info layout a brush speaks, from its model and software revision.
 */
public class ProtocolResolver {
    private static final ProtocolResolver instance = new ProtocolResolver();

    public static ProtocolResolver getInstance() {
        return instance;
    }

    /**
     * X1 1; Y2 2, Y2+ 4; A1 3, A1A 6; Y3 5 with software 1.x, 7 from 2.x; K1 8 with software 1.x,
     * 9 from 2.x; anything else 0.
     */
    public int resolveProtocol(String model, String softwareRevision) {
        String m = model == null ? "" : model.toUpperCase().replace(" ", "").replace("OCLEAN", "");
        int major = 0;
        try {
            String sw = softwareRevision == null ? "" : softwareRevision.replaceAll("[^0-9.]", "");
            major = Integer.parseInt(sw.substring(0, sw.indexOf('.') < 0 ? sw.length() : sw.indexOf('.')));
        } catch (RuntimeException ignored) {
        }
        switch (m) {
            case "X1":
            case "X1+":
                return 1;
            case "Y2":
                return 2;
            case "A1":
                return 3;
            case "Y2+":
                return 4;
            case "A1A":
                return 6;
            case "Y3":
                return major >= 2 ? 7 : 5;
            case "K1":
                return major >= 2 ? 9 : 8;
            default:
                return 0;
        }
    }
}
