package com.valtaren.enterplorer.service;

import com.igexin.sdk.PushService;

/**
 * The app's Getui push service, started by PushManager.initialize. Pushed messages go on to
 * GetuiIntentService.
 */
public class GetuiPushService extends PushService {
}
