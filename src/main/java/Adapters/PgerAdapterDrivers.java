package Adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.example.kostas.iqtaxi.BlockedDrivers;
import com.example.kostas.iqtaxi.FavoriteDrivers;

/**
 * Tab 0 shows favorite drivers and tab 1 blocked drivers. Any other position yields null, so the
 * tab count should be at most two.
 */
public class PgerAdapterDrivers extends FragmentStatePagerAdapter{

    int mNumOfTabs;

    public PgerAdapterDrivers(FragmentManager fm, int NumOfTabs) {
      super(fm);
      this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

      switch (position) {
        case 0:
          FavoriteDrivers tab1 = new FavoriteDrivers();
          return tab1;
        case 1:
          BlockedDrivers tab2 = new BlockedDrivers();
          return tab2;
        default:
          return null;
      }
    }

    @Override
    public int getCount() {
      return mNumOfTabs;
    }
  }
