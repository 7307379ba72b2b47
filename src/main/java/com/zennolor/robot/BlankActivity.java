/*
 * Empty activity that only runs the base AppCompatActivity creation and sets no layout.
 */
package com.zennolor.robot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BlankActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

}
