/*
 * Shows the completion confirmation layout, sends both OK and Cancel clicks to one shared
 * CompleteConfirmClickListener and publishes the layout's radio group in a static field.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class CompleteConfirmWin extends Activity {

  /**
   * Static, so the group is reachable without a reference to the window; each onCreate overwrites
   * it with the newest window's group.
   */
  static RadioGroup radioGroup = null;

  private View.OnClickListener clickListener = new CompleteConfirmClickListener(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.complete_confirm);

    Button btnOk = (Button) findViewById(R.id.btnOk);
    btnOk.setOnClickListener(clickListener);
    btnOk = (Button) findViewById(R.id.btnCancel);
    btnOk.setOnClickListener(clickListener);

    radioGroup = (RadioGroup) findViewById(R.id.rgRadioGroup);
  }
}
