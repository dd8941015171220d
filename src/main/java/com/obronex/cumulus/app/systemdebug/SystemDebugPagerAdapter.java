/*
 * Supplies the pages of the system debug screen: Status, Log and Json, in that order. getPageTitle
 * and createFragment share the same positions.
 */
package com.obronex.cumulus.app.systemdebug;

import ui.onboarding.StatePagerAdapter;

import app.support.LogFragment;
import app.support.SystemInfoFragment;
import app.support.PacketLogFragment;

import android.app.Fragment;
import android.app.FragmentManager;

import com.obronex.cumulus.app.CumulusApplication;

class SystemDebugPagerAdapter extends StatePagerAdapter {

    public SystemDebugPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Only test builds get all three pages; others show just Status, so positions 1 and 2 are
        // never requested there.
        return CumulusApplication.isTestBuild() ? 3 : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Status"
                : position == 1 ? "Log"
                : position == 2 ? "Json"
                : "";
    }

    /** Creates the fragment shown on the given page. */
    @Override
    public Fragment createFragment(int position) {
        // Positions outside 0 to 2 yield null.
        return position == 0 ? new SystemInfoFragment()
            : position == 1 ? new LogFragment()
            : position == 2 ? new PacketLogFragment()
            : null;
    }

}
