/*
 * Activity that only runs the base onCreate, with no layout or further behaviour.
 */
package com.solvovo.tappsista.activities;

import android.app.Activity;
import android.os.Bundle;

public class PhotoActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
   
      
  }

}
