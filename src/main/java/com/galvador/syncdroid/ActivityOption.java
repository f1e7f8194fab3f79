/*
 * Hosts one fragment container: onCreate adds the fragment named by the intent, and showFragment
 * swaps screens with back-stack entries.
 */
package com.galvador.syncdroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galvador.panfone.R;

/**
 * Hosts the tool screens. The extra "fragmentType" names the first screen: a simple class name in
 * this package, or a full class name.
 */
public class ActivityOption extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the screens read the option text from this layout in onCreate, also when the framework
		// restores them within super.onCreate after a rotation
		setContentView(R.layout.activity_option);
		super.onCreate(savedInstanceState);
		// On a restore the framework has already re-added the earlier fragments, so adding one
		// again would stack a second copy.
		if (savedInstanceState == null) {
			String type = getIntent().getStringExtra("fragmentType");
			// A name without a dot is taken from this activity's package: "BackupOptionFragment"
			// becomes "com.galvador.syncdroid.BackupOptionFragment".
			String className = type.contains(".") ? type : getClass().getPackage().getName() + "." + type;
			Fragment fragment = Fragment.instantiate(this, className);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	/** Shows the fragment in place of the current one; Back returns to the current one. */
	public void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
				.addToBackStack(null).commit();
	}
}
