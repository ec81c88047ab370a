/*
 * Base class for the tab fragments. It holds the view, context, activity and host callback that
 * subclasses share. The hosting context must implement CallbackProvider, and onAttach takes the
 * TabFragmentCallback from it and registers this fragment with it.
 */
package jp.fensaria.diffuser.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

public class TabFragment extends Fragment {

    /**
     * Only _tabFragmentCallback is set in this class. Subclasses fill the other fields in their
     * own lifecycle methods.
     */
    protected View _viewContent;
    protected Context _context;
    protected Activity _activity;
    protected TabFragmentCallback _tabFragmentCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a CallbackProvider fails at once with a ClassCastException naming its
        // application class.
        if (context instanceof CallbackProvider) {
            CallbackProvider callbackProvider = (CallbackProvider) context;
            _tabFragmentCallback = callbackProvider.getCallback();
            _tabFragmentCallback.onAttach(this);
        } else {
            throw new ClassCastException(context.getApplicationInfo().className + " must implements " + CallbackProvider.class.getSimpleName());
        }
    }

    /**
     * Callback Interface.
     */
    public interface TabFragmentCallback {
        void onAttach(TabFragment tabFragment);

        void showProgressDialog(boolean isShow, String message);

        void showMessage(String title, String message);

        void cancelMessage();

        void onTimerChanged();

        void onConnect();

        void onDisconnect();
    }

    /**
     * Callback Provider Interface.
     */
    public interface CallbackProvider {
        TabFragmentCallback getCallback();
    }

}
