package com.garvenia.ipadvanced.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lopei_soft.advancedip.R;

/**
 * The launcher screen: takes the login and password, saves them and hands them to MainActivity,
 * which signs in and finishes this screen on success. Saved credentials sign in at once.
 */
public class LoginActivity extends Activity {

	public static LoginActivity self;

	private EditText login;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.activity_login);
		login = (EditText) findViewById(R.id.login);
		password = (EditText) findViewById(R.id.password);

		SharedPreferences prefs = getSharedPreferences(LoginActivity.class.getName(), MODE_PRIVATE);
		String savedLogin = prefs.getString("LOGIN", null);
		String savedPassword = prefs.getString("PASSWORD", null);
		if (savedLogin != null) {
			login.setText(savedLogin);
		}

		findViewById(R.id.signIn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String l = login.getText().toString().trim();
				String p = password.getText().toString();
				if (TextUtils.isEmpty(l) || TextUtils.isEmpty(p)) {
					Toast.makeText(LoginActivity.this, R.string.error_empty_login,
							Toast.LENGTH_SHORT).show();
					return;
				}
				getSharedPreferences(LoginActivity.class.getName(), MODE_PRIVATE).edit()
						.putString("LOGIN", l).putString("PASSWORD", p).commit();
				signIn(l, p);
			}
		});

		// Only on a fresh start, so a recreated screen does not start a second sign-in.
		if (savedInstanceState == null && !TextUtils.isEmpty(savedLogin)
				&& !TextUtils.isEmpty(savedPassword)) {
			signIn(savedLogin, savedPassword);
		}
	}

	private void signIn(String l, String p) {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("LOGIN", l);
		i.putExtra("PASSWORD", p);
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (self == this) {
			self = null;
		}
	}
}
