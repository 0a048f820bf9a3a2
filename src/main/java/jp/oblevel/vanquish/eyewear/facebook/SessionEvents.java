/*
 * Passes Facebook login and logout events to listeners held in two static lists shared by the
 * whole process. Callers register listeners and then fire the on methods. Each on method calls
 * every registered listener, in order of registration, on the calling thread.
 */
package jp.oblevel.vanquish.eyewear.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Facebookのログイン・ログアウトを登録したリスナーに知らせる
 */
public class SessionEvents {

    // ログアウトはバックグラウンドスレッドから知らせるので、スレッドをまたいで使えるリストにする
    private static final List<AuthListener> authListeners = new CopyOnWriteArrayList<AuthListener>();
    /**
     * Iteration works on a snapshot, so a listener added during a dispatch is not called until the
     * next one, and no ConcurrentModificationException occurs.
     */
    private static final List<LogoutListener> logoutListeners = new CopyOnWriteArrayList<LogoutListener>();

    public static void addAuthListener(AuthListener listener) {
        // Adding the same listener twice makes it receive each event twice.
        authListeners.add(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : authListeners) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : authListeners) {
            listener.onAuthFail(error);
        }
    }

    public static void onLogoutBegin() {
        for (LogoutListener listener : logoutListeners) {
            listener.onLogoutBegin();
        }
    }

    public static void onLogoutFinish() {
        for (LogoutListener listener : logoutListeners) {
            listener.onLogoutFinish();
        }
    }

    /**
     * ログインの結果を受け取る
     */
    public interface AuthListener {
        void onAuthSucceed();
        void onAuthFail(String error);
    }

    /**
     * ログアウトの始まりと終わりを受け取る
     */
    public interface LogoutListener {
        void onLogoutBegin();
        void onLogoutFinish();
    }
}
