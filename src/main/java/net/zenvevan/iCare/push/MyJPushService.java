/*
 * Subclasses JCommonService without overriding anything, so it keeps all inherited behaviour.
 */
package net.zenvevan.iCare.push;

import cn.jpush.android.service.JCommonService;

public class MyJPushService extends JCommonService {
}
