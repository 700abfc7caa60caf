/*
 * Drives push payloads through GetuiPushService and GetuiIntentService under Robolectric and
 * records what reaches the RxBus. The test registers GetuiIntentService with PushManager and
 * subscribes a TestSubscriber to ExecuteCommand events. For each payload it starts the push
 * service with the payload bytes, takes the service intent that was started, and runs it through
 * GetuiIntentService by hand. Robolectric only records started services and does not run them.
 */
package com.valtaren.enterplorer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushService;
import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.entity.Event;

import io.reactivex.subscribers.TestSubscriber;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GetuiIntentServiceTest {

    /**
     * A pushed message goes from the push service to GetuiIntentService, which posts the command
     * it holds on the bus; a payload that is no command with a type is dropped.
     */
    @Test
    public void pushedCommandIsPostedAndMalformedPayloadIsDropped() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent started by the push service is later expected to name this registered class.
        PushManager.getInstance().registerPushIntentService(app, GetuiIntentService.class);
        // The subscriber is attached before any payload is sent, so every ExecuteCommand posted
        // during the loop is recorded.
        TestSubscriber<Event.ExecuteCommand> bus = RxBus.getDefault().toFlowable(Event.ExecuteCommand.class).test();
        PushService pushService = Robolectric.buildService(GetuiPushService.class).create().get();

        // There are three payloads: a command with a type and a timestamp, JSON without a type,
        // and text that is not JSON. Each still reaches GetuiIntentService, so any dropping
        // happens there.
        for (String payload : new String[]{"{\"type\":\"removeUser\",\"timeStamp\":\"1700000000\"}",
                "{\"timeStamp\":\"1\"}", "not json"}) {
            pushService.onStartCommand(new Intent()
                    .putExtra(PushService.EXTRA_PAYLOAD, payload.getBytes(StandardCharsets.UTF_8)), 0, 1);
            // getNextStartedService removes the intent it returns, so each pass handles the intent
            // started by its own payload.
            Intent delivered = shadowOf(app).getNextStartedService();
            assertEquals(GetuiIntentService.class.getName(), delivered.getComponent().getClassName());
            Robolectric.buildIntentService(GetuiIntentService.class, delivered).handleIntent();
        }

        // Three payloads were sent and exactly one event arrived, from the well-formed command.
        bus.assertValueCount(1);
        assertEquals("removeUser", bus.values().get(0).pushCommand.type);
        // The payload's timeStamp value ends up in the command's time field.
        assertEquals("1700000000", bus.values().get(0).pushCommand.time);
        // Null shows that exactly one service start was made per payload.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
