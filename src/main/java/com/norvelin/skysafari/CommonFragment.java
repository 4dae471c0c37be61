package com.norvelin.skysafari;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * The screens over the chart form a stack in the front activity's fragment manager. Each added
 * fragment is one back-stack entry named by its class name; it replaces the fragment in the same
 * container, which gets its view back when it returns to the top.
 */
public class CommonFragment extends Fragment
	{
	public CommonFragment()
		{
		super();
		}

	private static Activity hostActivity()
		{
		Activity activity = MyApplication.getFrontActivity();

		if (activity == null)
			activity = CommonActivity.currentActivity;

		return activity;
		}

	public static void addFragment(Fragment frag, int containerId)
		{
		FragmentManager fm = hostActivity().getFragmentManager();
		String name = frag.getClass().getName();

		if (frag instanceof CustomTitleFragment)
			((CustomTitleFragment)frag).containerResourceID = containerId;

		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(containerId, frag, name);
		ft.addToBackStack(name);
		ft.commit();
		fm.executePendingTransactions();
		}

	public static void popFragment()
		{
		FragmentManager fm = hostActivity().getFragmentManager();

		if (fm.getBackStackEntryCount() > 0)
			fm.popBackStackImmediate();
		}

	/**
	 * Pops every fragment above the most recent one of the named class, which stays on top. A
	 * null name pops them all, back to the chart. A name not on the stack pops nothing.
	 */
	public static void popToFragmentNamed(String name)
		{
		FragmentManager fm = hostActivity().getFragmentManager();

		if (fm.getBackStackEntryCount() == 0)
			return;

		if (name == null)
			fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		else
			fm.popBackStackImmediate(name, 0);
		}
	}
