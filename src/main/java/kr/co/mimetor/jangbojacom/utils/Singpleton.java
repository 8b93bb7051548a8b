/*
 * Application subclass with no members, so it behaves exactly like Application.
 */
package kr.co.mimetor.jangbojacom.utils;

import android.app.Application;

public class Singpleton extends Application {
}
