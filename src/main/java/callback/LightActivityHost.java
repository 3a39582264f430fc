/*
 * Single hook that lets a host veto the closing of an activity.
 */
package callback;

import android.os.Bundle;

/** Asked before an activity is closed by the general broadcast; true keeps it open. */
public interface LightActivityHost {
    boolean onInterceptBack(boolean current, Bundle bundle);
}
