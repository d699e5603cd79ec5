/*
 * Supplies the pages of a fragment pager: position 0 builds a new FavoriteDrivers fragment and
 * position 1 a new BlockedDrivers fragment, each time it is asked.
 */
package Adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.example.kostas.iqtaxi.BlockedDrivers;
import com.example.kostas.iqtaxi.FavoriteDrivers;

public class PgerAdapterDrivers extends FragmentStatePagerAdapter{

    int mNumOfTabs;

    /**
     * The page count is just this number, not derived from the cases below.
     */
    public PgerAdapterDrivers(FragmentManager fm, int numOfTabs) {
      super(fm);
      this.mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

      switch (position) {
        case 0:
          return new FavoriteDrivers();
        case 1:
          return new BlockedDrivers();
        default:
          return null;
      }
    }

    @Override
    public int getCount() {
      return mNumOfTabs;
    }
  }
