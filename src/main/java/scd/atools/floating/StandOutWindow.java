package scd.atools.floating;

import android.app.Service;

/**
 * Base service of the floating windows (FloatingWindow), which stay out of the build. Only what
 * NotificationListener uses is here: the id of the persistent notification a floating window posts
 * on the channel "notification_channel_StandOutWindow".
 */
public abstract class StandOutWindow extends Service {

    public static final int PERSISTENT_NOTIFICATION_ID = 1120;
}
