/*
 * Supplies the three pages of a tab pager: ControlFragment at position 0, TimerFragment at 1 and
 * ManageFragment at 2, each created new by getItem when the pager asks for it, with no page
 * titles.
 */
package jp.fensaria.diffuser.view.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import jp.fensaria.diffuser.view.fragment.ControlFragment;
import jp.fensaria.diffuser.view.fragment.ManageFragment;
import jp.fensaria.diffuser.view.fragment.TabFragment;
import jp.fensaria.diffuser.view.fragment.TimerFragment;

//タブのフラグメント制御
public class TabFragmentPagerAdapter extends FragmentPagerAdapter
{
    //コンストラクタ
    public TabFragmentPagerAdapter(FragmentManager fm)
    {
        super( fm );
    }

    //ページ数を取得
    @Override
    public int getCount()
    {
        // Must match the cases in getItem; a position outside 0 to 2 would get a null fragment.
        return 3;
    }

    //ページのフラグメントを再利用しないためにこうする
    @Override
    public int getItemPosition( Object object)
    {
        return POSITION_NONE;
    }

    @Override
    public TabFragment getItem( int position)
    {
        TabFragment fragment = null;
        switch( position )
        {
            case 0:
                fragment = ControlFragment.newInstance();
                break;
            case 1:
                fragment = TimerFragment.newInstance();
                break;
            case 2:
                fragment = ManageFragment.newInstance();
                break;
        }

        return fragment;
    }

    //ページタイトルを取得(nullを返す)
    @Override
    public CharSequence getPageTitle(int position)
    {
        // Null gives every page an empty title.
        return null;
    }
}
