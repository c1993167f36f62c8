/*
 * Six constants; ordinal() follows the declared order and ends with DONE.
 */
package helpers;

/**
 * The steps of SplashActivity.proceedLaunch, in their order.
 */
public enum LaunchStep {
    NOTIFY_START,
    CHECK_ROOTED,
    CHECK_USB_DEBUG,
    INIT_FCM,
    PRIVATE_ANNOUNCE,
    DONE
}
