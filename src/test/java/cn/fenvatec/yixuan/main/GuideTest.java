package cn.fenvatec.yixuan.main;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.fenvatec.yixuan.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2: the guide's three pages show the drawables the code names by id; "next" shows on the last
 * page and leads to login while logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @Test
    public void threePagesThenNextOnTheLastOpensLogin() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        SimpleDraweeView first = pager.getChildAt(0).findViewById(R.id.guide_item_pic);
        // The controller's toString also serves as the failure message, so a mismatch prints the
        // URI that was actually loaded.
        assertTrue(first.getController().toString(), first.getController().toString().contains("res://cn.fenvatec.yixuan/2131230834"));
        // Tying the raw ids to resource names means a renumbered resource table shows up here as a
        // name mismatch, not as a wrong image.
        assertEquals("cn.fenvatec.yixuan:drawable/guide_1", guide.getResources().getResourceName(2131230834));
        assertEquals("cn.fenvatec.yixuan:drawable/guide_3", guide.getResources().getResourceName(2131230836));

        View next = guide.findViewById(R.id.next);
        assertEquals(View.INVISIBLE, next.getVisibility());
        pager.setCurrentItem(2, false);
        // The main looper is idled so that any posted page-change work has run before the button's
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
