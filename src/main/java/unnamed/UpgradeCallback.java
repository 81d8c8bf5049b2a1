package unnamed;

/**
 * How a firmware upgrade of the brush goes (OCleanManager.upgradeFirmware).
 */
public interface UpgradeCallback {
    void onUpgradeStart();

    void onUpgradeProgress(int progress);

    void onUpgradeComplete();

    void onUpgradeError();

    /** Another upgrade is still running. */
    void onUpgradeBusy();
}
