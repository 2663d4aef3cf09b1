/*
 * Decides the order of the device setup screens. getNextFragment takes the screen that just
 * finished and its integer result, then returns a new instance of the next screen, or null when
 * that pair has no rule. Most branch methods query root access on each call and combine it with
 * the remote-setup flag, which is read once from the device config at construction.
 * getFragmentNumber turns a screen's class into its step label by formatting a per-step string
 * with a fixed total string.
 */
package de.valdario.viewneo.player.activities.provider;

import android.content.Context;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.fragments.setup.SetupBaseFragment;
import de.valdario.viewneo.player.fragments.setup.SetupDownloadFragment;
import de.valdario.viewneo.player.fragments.setup.SetupInitFragment;
import de.valdario.viewneo.player.fragments.setup.SetupNetworkFragment;
import de.valdario.viewneo.player.fragments.setup.SetupRegistrationFragment;
import de.valdario.viewneo.player.fragments.setup.SetupStartFragment;
import de.valdario.viewneo.player.fragments.setup.SetupTestConnectionFragment;
import de.valdario.viewneo.player.fragments.setup.SetupUpdateFragment;
import de.valdario.viewneo.player.fragments.setup.SetupWelcomeFragment;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.RootService;

import java.util.HashMap;

public class SetupNavigationProvider {
	private static final String TAG = SetupNavigationProvider.class.getSimpleName();
	
	/**
	 * Read once in the constructor, so a later change to the device config is not seen by this
	 * instance.
	 */
	private final boolean mIsRemoteSetupAllowed;
	
	private final Context mContext;
	/**
	 * Maps a screen class to the string resource of its step label. Welcome has no entry and so
	 * gets an empty label. Init and Start share step 1, and TestConnection and Network share step
	 * 2, because each pair is an alternative path through the same step.
	 */
	private final HashMap<Class<? extends SetupBaseFragment>, Integer> mFragmentNumbers = new HashMap<>();
	
	public SetupNavigationProvider(final Context context) {
		mContext = context;
		// The config and its setup section are dereferenced directly, so both must be loaded
		// before this provider is built.
		mIsRemoteSetupAllowed = DeviceInfoService.getDeviceConfig().setup.remoteSetupAllowed;
		mFragmentNumbers.put(SetupInitFragment.class, R.string.setup_number_1);
		mFragmentNumbers.put(SetupStartFragment.class, R.string.setup_number_1);
		mFragmentNumbers.put(SetupTestConnectionFragment.class, R.string.setup_number_2);
		mFragmentNumbers.put(SetupNetworkFragment.class, R.string.setup_number_2);
		mFragmentNumbers.put(SetupUpdateFragment.class, R.string.setup_number_3);
		mFragmentNumbers.put(SetupRegistrationFragment.class, R.string.setup_number_4);
		mFragmentNumbers.put(SetupDownloadFragment.class, R.string.setup_number_5);
	}
	
	public String getFragmentNumber(final SetupBaseFragment setupFragment) {
		if (setupFragment == null) {
			return "";
		}
		
		// The lookup uses the exact runtime class, so a subclass of a mapped screen gets no
		// number. For a SetupNetworkFragment the setup_number_2 string is used as a format
		// pattern, with the setup_number_sum_5 string as its only argument.
		final Integer number = mFragmentNumbers.get(setupFragment.getClass());
		return number != null && number > 0 ? String.format(mContext.getString(number), mContext.getString(R.string.setup_number_sum_5)) : "";
		
	}
	
	/**
	 * Each call returns a new instance. The flow starts on Welcome, which has no step label.
	 */
	public SetupBaseFragment getFirstFragment() {
		return new SetupWelcomeFragment();
	}
	
	public SetupBaseFragment getLastFragment() {
		return new SetupDownloadFragment();
	}
	
	/**
	 * Dispatches on the finished screen's type. Download has no branch, so it always yields null,
	 * and so does any result that a branch method does not handle. Callers must treat null as "no
	 * transition".
	 */
	public SetupBaseFragment getNextFragment(final SetupBaseFragment currentFragment, final int result) {
		SetupBaseFragment nextFragment = null;
		
		if (currentFragment instanceof SetupWelcomeFragment) {
			nextFragment = afterWelcomeFragment(result);
			
		} else if (currentFragment instanceof SetupInitFragment) {
			nextFragment = afterInitFragment();
			
		} else if (currentFragment instanceof SetupStartFragment) {
			nextFragment = afterStartFragment(result);
			
		} else if (currentFragment instanceof SetupTestConnectionFragment) {
			nextFragment = afterTestConnectionFragment(result);
			
		} else if (currentFragment instanceof SetupNetworkFragment) {
			nextFragment = afterNetworkFragment(result);
			
		} else if (currentFragment instanceof SetupUpdateFragment) {
			nextFragment = afterUpdateFragment(result);
			
		} else if (currentFragment instanceof SetupRegistrationFragment) {
			nextFragment = afterRegistrationFragment(result);
		}
		
		return nextFragment;
	}
	
	/**
	 * WELCOME FRAGMENT
	 */
	private SetupBaseFragment afterWelcomeFragment(final int result) {
		SetupBaseFragment nextFragment = null;
		
		final boolean hasRootAccess = RootService.getInstance().hasRootAccess();
		
		switch (result) {
			// The Init path needs both root access and remote setup
			// allowed. Otherwise the flow goes to network setup.
			case SetupBaseFragment.RESULT_NOT_CONNECTED:
				if (hasRootAccess && mIsRemoteSetupAllowed) {
					nextFragment = new SetupInitFragment();
				} else {
					nextFragment = new SetupNetworkFragment();
				}
				break;
			
			case SetupWelcomeFragment.RESULT_NO_INTERNET:
				nextFragment = new SetupTestConnectionFragment();
				break;
			
			// With a connection, rooted devices go through Update first and all others go straight
			// to Registration. A result value not listed leaves null.
			case SetupBaseFragment.RESULT_CONNECTED:
				if (hasRootAccess) {
					nextFragment = new SetupUpdateFragment();
				} else {
					nextFragment = new SetupRegistrationFragment();
				}
				break;
		}
		
		return nextFragment;
	}
	
	/**
	 * INIT FRAGMENT
	 */
	private SetupBaseFragment afterInitFragment() {
		// Init ignores the result and always continues to Start.
		return new SetupStartFragment();
	}
	
	/**
	 * START FRAGMENT
	 */
	private SetupBaseFragment afterStartFragment(final int result) {
		SetupBaseFragment nextFragment = null;
		
		// Any result other than these three returns null.
		switch (result) {
			case SetupStartFragment.RESULT_TEST_CONNECTION:
				nextFragment = new SetupTestConnectionFragment();
				break;
			
			case SetupStartFragment.RESULT_MOUSE_SETUP_CHOOSE:
				nextFragment = new SetupNetworkFragment();
				break;
			
			// Unlike the other screens, Start goes to Update on RESULT_CONNECTED without checking root access.
			case SetupBaseFragment.RESULT_CONNECTED:
				nextFragment = new SetupUpdateFragment();
				break;
		}
		
		return nextFragment;
	}
	
	/**
	 * TEST CONNECTION FRAGMENT
	 */
	private SetupBaseFragment afterTestConnectionFragment(final int result) {
		SetupBaseFragment nextFragment = null;
		
		final boolean hasRootAccess = RootService.getInstance().hasRootAccess();
		
		// Same branching as after Welcome, except that this screen has no no-internet case.
		switch (result) {
			case SetupBaseFragment.RESULT_NOT_CONNECTED:
				if (hasRootAccess && mIsRemoteSetupAllowed) {
					nextFragment = new SetupInitFragment();
				} else {
					nextFragment = new SetupNetworkFragment();
				}
				break;
			
			case SetupBaseFragment.RESULT_CONNECTED:
				if (hasRootAccess) {
					nextFragment = new SetupUpdateFragment();
				} else {
					nextFragment = new SetupRegistrationFragment();
				}
				
				break;
		}
		
		return nextFragment;
	}
	
	/**
	 * NETWORK FRAGMENT
	 */
	private SetupBaseFragment afterNetworkFragment(final int result) {
		SetupBaseFragment nextFragment = null;
		
		final boolean hasRootAccess = RootService.getInstance().hasRootAccess();
		
		switch (result) {
			
			case SetupNetworkFragment.RESULT_GO_BACK:
				// From network setup, RESULT_GO_BACK leads back to Init, or to Welcome when the remote path is
				// not available.
				if (hasRootAccess && mIsRemoteSetupAllowed) {
					nextFragment = new SetupInitFragment();
				} else {
					nextFragment = new SetupWelcomeFragment();
				}
				break;
			
			// Same connected rule as after Welcome: Update when rooted, Registration otherwise.
			case SetupBaseFragment.RESULT_CONNECTED:
				if (hasRootAccess) {
					nextFragment = new SetupUpdateFragment();
				} else {
					nextFragment = new SetupRegistrationFragment();
				}
				break;
		}
		
		return nextFragment;
	}
	
	/**
	 * UPDATE FRAGMENT
	 */
	private SetupBaseFragment afterUpdateFragment(final int result) {
		SetupBaseFragment nextFragment;
		
		final boolean hasRootAccess = RootService.getInstance().hasRootAccess();
		
		// Any result other than RESULT_NOT_CONNECTED continues to registration, so this method never returns
		// null.
		switch (result) {
			case SetupBaseFragment.RESULT_NOT_CONNECTED:
				if (hasRootAccess && mIsRemoteSetupAllowed) {
					nextFragment = new SetupInitFragment();
				} else {
					nextFragment = new SetupNetworkFragment();
				}
				break;
			
			default:
				nextFragment = new SetupRegistrationFragment();
				break;
			
		}
		return nextFragment;
	}
	
	/**
	 * REGISTRATION FRAGMENT
	 */
	private SetupBaseFragment afterRegistrationFragment(final int result) {
		SetupBaseFragment nextFragment = null;
		
		final boolean hasRootAccess = RootService.getInstance().hasRootAccess();
		
		// Only RESULT_DEVICE_IS_REGISTERED moves on to Download. Any other result besides
		// RESULT_NOT_CONNECTED returns null.
		switch (result) {
			case SetupBaseFragment.RESULT_NOT_CONNECTED:
				if (hasRootAccess && mIsRemoteSetupAllowed) {
					nextFragment = new SetupInitFragment();
				} else {
					nextFragment = new SetupNetworkFragment();
				}
				break;
			
			case SetupRegistrationFragment.RESULT_DEVICE_IS_REGISTERED:
				nextFragment = new SetupDownloadFragment();
				break;
		}
		
		return nextFragment;
	}
}
