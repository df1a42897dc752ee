/*
 * Shows the about screen: a title, a back button styled by the theme, and the app's version name
 * from PackageManager with a fixed text suffix. The activity registers with the theme loader in
 * onCreate and removes itself in onDestroy. switchTheme does nothing, so a theme switch leaves
 * this screen as built.
 */
package com.torvivex.client.activity700;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvivex.client.listener.ThemeSwitchListener;
import com.torvivex.client.theme.ThemeResManager;

public class AboutActivity extends BaseActivity implements ThemeSwitchListener{
	private ThemeResManager mThemeResMgr = null;
    TextView mTitleText = null;
    View mTitleBar = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		String packageName = getPackageName();
		// If the package lookup fails, the exception is swallowed and version stays null, which is
		// what app_version then receives.
		String version = null;
		try {
		    PackageInfo pi=getPackageManager().getPackageInfo(packageName, 0);
		    version =pi.versionName + "(内核2015020416)" ;
		} catch (PackageManager.NameNotFoundException e) {
		    
		}
		mTitleBar = findViewById(R.id.include1);
		leftBtn = (ImageView) findViewById(R.id.btn_left);
		leftBtn.setVisibility(View.VISIBLE);
		mTitleText = (TextView) findViewById(R.id.title_text);
		mTitleText.setText(R.string.about_us);
		TextView appversion = (TextView)findViewById(R.id.app_version);
		appversion.setText(version);

		leftBtn.setBackgroundResource(R.drawable.titlebar_backbut_selector);
		leftBtn.setOnClickListener(this);
		mThemeResMgr = ((ThemeResManager) ThemeResManager
				.getInstance(getApplicationContext()));
		mThemeResMgr.getThemeLoader().addThemeSwitchListener(this);
		// This replaces the titlebar_backbut_selector background set above with the theme's
		// barbut_selector drawable.
		leftBtn.setBackgroundDrawable(mThemeResMgr.getDrawable(this, "barbut_selector"));
	}
	@Override
	public void switchTheme() {

	}
    @Override
    public void onDestroy() {
        super.onDestroy();
        mThemeResMgr.getThemeLoader().removeThemeSwitchListener(this);
    }
}
