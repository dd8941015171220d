/*
 * Shows the system information cached in HomeState: name, serial number, version, uptime and a
 * fixed build label. The view fills itself from the cache at once and registers a listener that
 * refreshes it on each SystemInfo update. It then asks HomeState for fresh data, and the listener
 * is removed when the view is destroyed.
 */
package app.support;

import app.climate.HomeState;
import app.comm.FormatUtils;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.comm.req.GetSystemInfoResponse;

public class SystemInfoFragment extends Fragment
{

    private TextView productNameView;
    private TextView uptimeView;
    private TextView versionView;
    private TextView buildView;
    private TextView serialNumberView;
    private HomeState.Listener systemInfoListener;

    private void refresh()
    {
        // Reads the cached response each time; while there is none, name, uptime and version show
        // "n/a".
        GetSystemInfoResponse response = HomeState.getInstance()
                .getSystemInfo();
        if (response != null)
        {
            // The model_text view shows the serial number.
            serialNumberView.setText(response.getSerialNo());
            productNameView.setText(response.getName());

            String uptime = FormatUtils.formatDuration(response
                    .getUptime());
            uptimeView.setText(uptime);
            versionView.setText(response.getVersion());
        }
        else
        {
            // serialNumberView is not reset here and keeps whatever text it already had.
            productNameView.setText("n/a");
            uptimeView.setText("n/a");
            versionView.setText("n/a");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.system_info_fragment, container,
                false);
        
        serialNumberView = (TextView) view.findViewById(R.id.model_text);
        productNameView = (TextView)view.findViewById(R.id.product_name);
        uptimeView = (TextView) view.findViewById(R.id.sysinfo_uptime);
        TextView uptimeLabelView = (TextView)view.findViewById(R.id.sysinfo_uptime_label);
        versionView = (TextView) view.findViewById(R.id.sysinfo_version);
        buildView = (TextView) view.findViewById(R.id.stats_total_calls);

        // Outside debug mode the uptime and its label are hidden, although refresh still fills the
        // hidden view.
        if (CumulusApplication.isAnyDebugMode() == false)
        {
        	uptimeLabelView.setVisibility(View.GONE);
        	uptimeView.setVisibility(View.GONE);
       	}

       	
        refresh();
        
        // Removed again in onDestroyView, so each view has one listener while it exists.
        systemInfoListener = new HomeState.Listener()
        {
            
            @Override
            public void onUpdate(UpdateType type)
            {
                if (type == UpdateType.SystemInfo)
                {
                    refresh();
                }
            }
        };
        // The listener is added before the request, so an update caused by the request is not
        // missed.
        HomeState.getInstance().addListener(systemInfoListener);
        HomeState.getInstance().requestSystemInfo();

        // The view with id stats_total_calls shows this fixed build string.
        buildView.setText("1.3.9 (11549)");
        return view;
    }

    @Override
    public void onDestroyView()
    {
        HomeState.getInstance().removeListener(systemInfoListener);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only this flag is written; super.onSaveInstanceState is not called.
        outState.putBoolean("Android4Bug", true);
    }

}
