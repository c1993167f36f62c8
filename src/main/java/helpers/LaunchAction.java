/*
 * Three outcomes without data: SplashRunnable kind 1 serves MAIN and GO_PAGE, and kind 2 serves
 * NOTIFY_DEFAULT.
 */
package helpers;

/**
 * What SplashActivity does once the launch steps are through (processIntent picks it):
 * MAIN opens the home page, GO_PAGE the redirect URL, NOTIFY_DEFAULT the notification page.
 */
public enum LaunchAction {
    MAIN,
    GO_PAGE,
    NOTIFY_DEFAULT
}
