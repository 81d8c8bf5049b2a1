/*
 * Robolectric tests that drive the instant-messaging screens and message cards through the shared
 * IM instance and a test server. Consultation and Consultations are the app-side subclasses under
 * test. Consultation records its send hooks in a list so a test can check both their order and
 * what each hook saw. The connection test must run in a fixed order: log in, start the activity,
 * call check, wait for info, then send. The card test takes one message through JSON, then a
 * Parcel, then an item provider's newView and bindView.
 */
package com.dalritec.core.im;

import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritec.core.base.result.IMInfoResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cn.fenvatec.yixuan.TestServer;
import cn.fenvatec.yixuan.api.AppCBSApi;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import unnamed.ApiRequest;
import unnamed.ConversationConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J22: the IM check connects with the server's token; the app's message cards survive the JSON
 * and Parcel round trips and render; a conversation screen subclass sends through the client.
 */
@RunWith(RobolectricTestRunner.class)
public class IMTest {
    /** A conversation screen as an app would subclass it. */
    public static class Consultation extends BaseConversationDetailActivity<ConversationConfig> {
        /**
         * Hook calls are kept in arrival order; the send test expects the sending entry before the
         * sent entry, so onSendMessage must run ahead of onSendMessageSuccess.
         */
        final List<String> sent = new ArrayList<>();

        @Override
        protected android.os.Bundle onCreateConversationDetailFragmentArgs() {
            // The target id doc7 set here is what onSendMessageSuccess later reads back from the
            // sent message, giving the entry "sent doc7".
            android.os.Bundle args = new android.os.Bundle();
            args.putString("targetId", "doc7");
            return args;
        }

        @Override
        protected String onCreateMessageExtra(MessageContent messageContent) {
            // The JSON returned here must end up as the outgoing message's extra, because
            // onSendMessage records it as "sending {"order_id":"o1"}".
            return "{\"order_id\":\"o1\"}";
        }

        @Override
        protected void onSendMessage(Message message) {
            sent.add("sending " + message.getExtra());
        }

        @Override
        protected void onSendMessageSuccess(Message message) {
            sent.add("sent " + message.getTargetId());
        }
    }

    /** A conversation list screen as an app would subclass it. */
    public static class Consultations extends BaseConversationListActivity<ConversationConfig> {
    }

    @Test
    public void aRecreatedConversationListScreenHoldsOneList() {
        // setup() brings the activity to resumed, and recreate() destroys and rebuilds it; the
        // assertion requires exactly one fragment afterwards, so a restored list must not sit
        // beside a newly added one.
        ActivityController<Consultations> screen = Robolectric.buildActivity(Consultations.class).setup();
        screen.recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void checkConnectsWithTheServersTokenAndAConversationSendsACard() {
        TestServer.logIn("12100121000");
        final Consultation screen = Robolectric.buildActivity(Consultation.class).setup().get();
        // check gets the screen and a supplier of the getIMInfos request with an empty parameter
        // map; the result arrives asynchronously, so the await below blocks until getInfo is set.
        IM.getInstance().check(screen, () -> ApiRequest.create(screen, AppCBSApi.class, "getIMInfos", new java.util.HashMap<String, String>()));
        TestServer.await(() -> IM.getInstance().getInfo() != null);
        // The token must be the one the test server issued, recognised by its imtoken- prefix, and
        // the Rong client must report a live connection before anything is sent.
        assertTrue(IM.getInstance().getInfo().getToken().startsWith("imtoken-"));
        assertTrue(RongIMClient.isConnected());

        // Views are found by position: the root's child 0 is the message list and child 1 the
        // input bar, whose child 0 is the text field and child 1 the send button; reordering that
        // layout breaks these casts.
        LinearLayout root = (LinearLayout) screen.getSupportFragmentManager().findFragmentByTag("SimpleConversationDetailFragment").getView();
        LinearLayout bar = (LinearLayout) root.getChildAt(1);
        ((EditText) bar.getChildAt(0)).setText("Gums bleed after brushing");
        bar.getChildAt(1).performClick();
        // The assertion follows the click with no wait, so both hooks must have run by the time
        // performClick returns.
        assertEquals("[sending {\"order_id\":\"o1\"}, sent doc7]", screen.sent.toString());
        ListView list = (ListView) root.getChildAt(0);
        // The first row is built with no view to recycle; it must render as the prescription card,
        // with its title from im_prescription_text1 and the typed text in its infos.
        View card = list.getAdapter().getView(0, null, list);
        assertEquals(screen.getString(cn.fenvatec.yixuan.R.string.im_prescription_text1),
                ((TextView) card.findViewById(cn.fenvatec.yixuan.R.id.title)).getText().toString());
        assertTrue(((TextView) card.findViewById(cn.fenvatec.yixuan.R.id.infos)).getText().toString().contains("Gums bleed"));
    }

    @Test
    public void medRecoCardSurvivesJsonAndParcelAndRendersForTheReceiver() {
        MedRecoMessage out = MedRecoMessage.obtain("{\"title\":\"Advice\",\"diag_label\":\"Diagnosis\",\"diagnosis\":[\"Gingivitis\",\"Plaque\"],"
                + "\"medi_label\":\"Medicines\",\"medicines\":[\"Rinse\"],\"detail_label\":\"Details\",\"detail\":\"https://h5.example/r/1\"}");
        // Extra and sender are set after obtain, so the round trips must carry them as well as the
        // card's own fields.
        out.setExtra("{\"pres_id\":\"p9\"}");
        out.setUserInfo(new UserInfo("doc7", "Dr. Wu", null));
        // Feeding encode's output back to the constructor is the JSON leg; the extra, the sender
        // name and the diagnosis order must all come back.
        MedRecoMessage back = new MedRecoMessage(out.encode());
        assertEquals("{\"pres_id\":\"p9\"}", back.getExtra());
        assertEquals("Dr. Wu", back.getUserInfo().getName());
        assertEquals("[Gingivitis, Plaque]", back.getDiagnosis().toString());

        Parcel parcel = Parcel.obtain();
        back.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start after writing; without this, createFromParcel would read
        // from the end.
        parcel.setDataPosition(0);
        MedRecoMessage fromParcel = MedRecoMessage.CREATOR.createFromParcel(parcel);
        assertEquals("doc7", fromParcel.getUserInfo().getUserId());
        assertEquals("https://h5.example/r/1", fromParcel.getDetail());

        MedRecoMessageItemProvider provider = new MedRecoMessageItemProvider();
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        View view = provider.newView(activity, null);
        // newView gets a null parent, and bindView fills the view for a message received from
        // doc7.
        provider.bindView(view, 0, fromParcel, UIMessage.obtain(Message.obtain("doc7", Message.MessageDirection.RECEIVE, fromParcel)));
        // Diagnosis items are shown one per line, and the detail URL rides on the action view's
        // tag rather than in its text.
        assertEquals("Gingivitis\nPlaque", ((TextView) view.findViewById(cn.fenvatec.yixuan.R.id.diagnosis)).getText().toString());
        assertEquals("https://h5.example/r/1", view.findViewById(cn.fenvatec.yixuan.R.id.detail_action).getTag());
    }
}
