package com.beltania.rednews;

import com.igexin.sdk.PushService;

/**
 * The service body is empty; all behaviour comes from the SDK class.
 */
public class DemoPushService extends PushService {


}
