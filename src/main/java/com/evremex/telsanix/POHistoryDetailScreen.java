/*
 * Shows one status change from session.poHistory, chosen by the "histIndex" extra: when it
 * happened, who made it, the workflow it moved between and the status it moved between. onCreate
 * leaves early if the session is logged out or the index is missing, then fills every field once.
 * onResume finishes with result 999 if the session has logged out since.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.ui.LocaleManager;
import app.ui.SelectOption;

/**
 *
 * PO History Detail screen
 */

public class POHistoryDetailScreen extends Activity
{
  public TelsaNixClient session;

  // screen items
  private int histIndex;
  private TextView titleView;
  private Button backButton;
  private TextView statusDateValue;
  private TextView statusByValue;
  private TextView wfFromValue;
  private TextView wfToValue;
  private TextView statusFromValue;
  private TextView statusToValue;

  private DateFormat dateFormat;
  private DateFormat timeFormat;
  private NumberFormat currencyFormat;
  private LocaleManager localeManager;

  private final int defaultCode = Gravity.CENTER;
  private final int fallbackCode = Gravity.CENTER;


 
  /** Called when the activity is first created. */
  @Override
    public void onCreate(Bundle savedInstanceState)
    {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.po_history_detail);

      session = TelsaNixClient.getInstance();

      if (!session.isLoggedIn())
      {
        finish();
        return;
      }

      // getInt returns -1 when "histIndex" is absent, and the check below closes the screen in
      // that case.
      histIndex = getIntent().getExtras().getInt("histIndex",-1);

      if (histIndex == -1)
      {
        // something is amiss; just quit now
        finish();
        return;
      }

      localeManager = LocaleManager.getInstance();
      // Here the whole "locale" string is passed as the Locale's language, so no country part is
      // split out for these formatters.
      dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,new Locale(localeManager.getString("locale")));
      timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM,new Locale(localeManager.getString("locale")));
      currencyFormat = NumberFormat.getCurrencyInstance(new Locale(localeManager.getString("locale")));

      titleView = (TextView)findViewById(R.id.lblTitle);

      statusDateValue = (TextView)findViewById(R.id.lblStatusDateValue);
      statusByValue = (TextView)findViewById(R.id.lblStatusByValue);
      wfFromValue = (TextView)findViewById(R.id.lblWFFromValue);
      wfToValue = (TextView)findViewById(R.id.lblWFToValue);
      statusFromValue = (TextView)findViewById(R.id.lblStatusFromValue);
      statusToValue = (TextView)findViewById(R.id.lblStatusToValue);

      backButton = (Button)findViewById(R.id.btnBackPOHist);

      // A null date leaves the field blank; otherwise it shows as a short date and a medium time
      // separated by a space.
      if (session.poHistory.get(histIndex).date != null)
        statusDateValue.setText(dateFormat.format(session.poHistory.get(histIndex).date) + " " +
                               timeFormat.format(session.poHistory.get(histIndex).date));
      else
        statusDateValue.setText("");

      statusByValue.setText(session.poHistory.get(histIndex).user);
      wfFromValue.setText(session.poHistory.get(histIndex).wfFrom);
      wfToValue.setText(session.poHistory.get(histIndex).wfTo);
      statusFromValue.setText(session.poHistory.get(histIndex).fromStatus);
      statusToValue.setText(session.poHistory.get(histIndex).toStatus);


      backButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          finish();
        }
      });

      ArrayList<SelectOption> userCondAPs = session.dashboardViews;

    }

  @Override
    protected void onResume()
    {
      // Result 999 is set before finish so the caller can tell that the screen closed because the
      // session was logged out.
      if (!session.isLoggedIn())
      {
        setResult(999);
        finish();
      }
      super.onResume();
    }

}
