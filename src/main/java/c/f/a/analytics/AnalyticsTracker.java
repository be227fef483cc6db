/*
 * Singleton that forwards analytics events to Firebase Analytics. setContext must be called before
 * logEvent, because logEvent fetches the Firebase instance from the stored context on every call.
 * The event string packs a group, an action and a label, separated by any of the characters
 * !@#$%^&*. logEvent splits the string, drops it if it has fewer than three tokens, then logs the
 * group as the event name with Action and Label in a bundle. Exceptions are printed and swallowed
 * in both try blocks, so a failed log does not reach the caller.
 */
package c.f.a.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.StringTokenizer;

public class AnalyticsTracker
{
  private FirebaseAnalytics firebaseAnalytics;
  private Context context = null;

  private static AnalyticsTracker instance;

  private AnalyticsTracker()
  {
  }

  /**
   * Synchronized lazy creation, so concurrent first calls still share one instance.
   */
  public static synchronized AnalyticsTracker getInstance()
  {
    if (instance == null) {
      instance = new AnalyticsTracker();
    }

    return instance;
  }

  /**
   * Called on every logged event, so the context given to setContext must already be in place.
   */
  private synchronized void initFirebase(Context context)
  {
    this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
  }

  public void setContext(Context context)
  {
    this.context = context;
  }

  public void logEvent(String eventName)
  {
    String eventLabel;
    if (eventName == null) {
      return;
    }
    try {
      // The event string carries the group, action and label as tokens
      StringTokenizer stringTokenizer = new StringTokenizer(eventName, "!@#$%^&*");
      // Each delimiter is a single character, and adjacent ones yield no empty tokens. The strings
      // sent by readBlock therefore split into three tokens, such as Tag Operation, Read block and
      // Classic. Two or fewer tokens means there is no label, and the event is dropped.
      if (stringTokenizer.countTokens() <= 2) {
        return;
      }
      String eventGroup = null;
      if (stringTokenizer.hasMoreElements())
      { eventGroup = (String)stringTokenizer.nextElement();
      }
      String eventAction = null;
      if (stringTokenizer.hasMoreElements())
        eventAction = (String)stringTokenizer.nextElement();
      eventLabel = null;
      if (stringTokenizer.hasMoreElements()) {
        eventLabel = (String)stringTokenizer.nextElement();
      }
      if ((eventGroup == null) || (eventAction == null) || (eventGroup == null) ||
        (eventAction == null)) {
        return;
      }

      try
      {
        initFirebase(this.context);
        Bundle bundle = new Bundle();
        bundle.putString("Action", eventAction);
        bundle.putString("Label", eventLabel);
        // The group token becomes the Firebase event name; action and label travel as bundle
        // parameters.
        this.firebaseAnalytics.logEvent(eventGroup, bundle);
      }
      catch (Exception e1) {
        e1.printStackTrace();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
