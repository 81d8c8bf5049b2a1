package cn.fenvatec.yixuan.result;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.fenvatec.yixuan.base.SP;

import static org.junit.Assert.assertEquals;

/**
 * J9's upload rule: records the server already holds (not newer than the last log time it sent)
 * and records of ten seconds or less of valid brushing are not uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class BrushRecordsUploadTest {
    private static String record(String date, String time, int valid) {
        return "{\"date\":\"" + date + "\",\"time\":\"" + time + "\",\"pNum\":\"2\",\"duration\":120,\"valid_duration\":" + valid + "}";
    }

    @Test
    public void onlyNewRecordsWithRealBrushingAreUploaded() {
        SP.getInstance().setUploadBrushDataTime("20261215080000");
        OCleanBrushDataResult result = new Gson().fromJson("{\"protocol\":5,\"data\":["
                + record("2026-12-15", "07:00:00", 100) + "," + record("2026-12-16", "08:00:00", 9) + ","
                + record("2026-12-16", "09:30:00", 100) + "]}", OCleanBrushDataResult.class);
        assertEquals("[\"2,20261216093000,0,100,120,0,0,0,0,0\"]", result.getOCleanBrushDataJsonStr().toString());
    }
}
