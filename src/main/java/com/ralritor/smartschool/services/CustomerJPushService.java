/*
 * Extends the JPush common service without overriding anything, so all of its behavior is
 * inherited.
 */
package com.ralritor.smartschool.services;

import cn.jpush.android.service.JCommonService;

public class CustomerJPushService extends JCommonService {


}
