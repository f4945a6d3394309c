/*
 * Wraps a MonitorView in a LinearLayout built from the monitor_viewer layout. The four-argument
 * constructor inflates the layout into itself, adds itself to the given parent, and passes the
 * monitor type to the inner view so it starts drawing. It also keeps a caller-given id and a
 * public type code whose numbering is swapped from MonitorView's constants.
 */
package scd.atools.floating;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import scd.atools.R;

public class MonitorViewer extends LinearLayout {
    private MonitorView mMonitorView;
    private int monitorType;
    public int id;
    public int type;

    /**
     * Leaves mMonitorView null and type 0; only the four-argument constructor sets up the monitor.
     */
    public MonitorViewer(Context context) {
        super(context);
    }

    public MonitorViewer(Context context, FrameLayout parent, final int id, final int type) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.monitor_viewer, this, true);
        parent.addView(this);

        this.id = id;
        this.monitorType = type;

        // RAM (2) becomes 1 and CPU (1) becomes 2; any other value leaves type at 0, while
        // monitorType keeps the value as passed.
        if (type == MonitorView.TYPE_MONITOR_RAM) this.type = 1;
        else if (type == MonitorView.TYPE_MONITOR_CPU) this.type = 2;

        // The layout's monitor view must be a MonitorView or this cast throws.
        mMonitorView = (MonitorView) findViewById(R.id.monitor);
        mMonitorView.setType(monitorType);
        findViewById(R.id.background).setBackgroundColor(Color.TRANSPARENT);
    }

}
