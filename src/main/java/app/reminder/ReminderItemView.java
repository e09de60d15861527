/*
 * Shows one reminder as a list row: an enable checkbox on the left, with the time, the day list
 * and the message stacked to its right. bind fills the views from a reminder and keeps it so
 * checkbox changes can be compared with it. onMeasure gives the text views the remaining width and
 * stretches the checkbox to their combined height, and onLayout stacks them in that order. A
 * checkbox change reaches the listener only when it differs from the bound reminder's enabled
 * state.
 */
package app.reminder;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import measure.MeasureSpecs;
import app.metrics.ThemeMetrics;
import app.profile.Profile;
import app.profile.ProfileManager;
import app.util.TimeFormat;
import bloodpressure.model.ReminderItem;

import com.lordevex.blood.pressure.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ReminderItemView extends ViewGroup
 {

  /**
   * Pixel value of 3dp, used as the outer margin and the gap after the checkbox.
   */
  private final int padding;
  private final CheckBox enableBox;
  private final TextView timeView;
  private final TextView daysView;
  private final TextView messageView;

  private final ThemeMetrics dimens;

  /**
   * Last bound reminder, read by getData and by onEnableToggled.
   */
  private ReminderItem reminder;


  public interface OnReminderEnableChangedListener
   {
    void onEnabledChanged(ReminderItem item, boolean enabled);
   }


  public ReminderItemView(Context ctx)
   {
    super( ctx );

    dimens = ThemeMetrics.create( ctx );

    padding = dimens.dp( 3.0F );

    this.setBackgroundResource(R.drawable.button_clean);

    enableBox = new CheckBox( ctx );

    timeView = createTextView( ctx, ThemeMetrics.TextSize.Large, true, false );
    daysView = createTextView( ctx, ThemeMetrics.TextSize.Medium, false, false );
    messageView = createTextView( ctx, ThemeMetrics.TextSize.Medium, false, true );

    addView( enableBox );
    addView( timeView );
    addView( daysView );
    addView( messageView );
   }


  private TextView createTextView(Context ctx, ThemeMetrics.TextSize textSize, boolean singleLine, boolean v)
   {
    TextView view = new TextView( ctx );

    LayoutParams layoutParams = new LayoutParams(
      LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
    );

    view.setLayoutParams( layoutParams );

    view.setGravity( Gravity.START );

    // Single-line views cut overflowing text with an ellipsis at the end; only the time row uses
    // this.
    if( singleLine )
     {
      view.setEllipsize( TextUtils.TruncateAt.END );
      view.setSingleLine( true );
     }

    view.setTextSize( dimens.getTextSize( textSize ) );
    view.setIncludeFontPadding( false );

    return view;
   }


  public void bind(Context context, ReminderItem item, boolean showProfileNames)
   {
    // Assigned before setChecked so a callback fired by setChecked compares against this item,
    // finds no difference and is not reported.
    reminder = item;

    boolean use24Hour = Profile.getCurrent()
      .isUse24Hour();

    String timeText = TimeFormat.formatTime( context, use24Hour, item.getTimeOfDay() );

    if( showProfileNames )
     {
      Profile profile = ProfileManager.findProfileById( item.getProfile() );

      // Appends the profile name, or "-" when the profile no longer exists.
      timeText += " " + (profile == null ? "-" : profile.getName());
     }

    enableBox.setChecked( item.isEnabled() );
    timeView.setText( timeText );
    daysView.setText( formatDays( item ) );

    String message = item.getMessage();

    if( message == null || message.isEmpty() ) messageView.setText( "" );
    else messageView.setText( message );
   }


  public static String formatDays(ReminderItem item)
   {
    // Joins the short localized names of enabled days, Monday first, with ", ", e.g. Monday and
    // Wednesday enabled gives "Mon, Wed" in English; no enabled days gives an empty string.
    StringBuilder builder = new StringBuilder();

    GregorianCalendar cal = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) );

    // Rolls forward from today to a Monday so that index 0 is Monday.
    for( ; cal.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY; )
      cal.add( Calendar.DAY_OF_WEEK, 1 );


    for( int i = 0; i < 7; i++ )
     {
      boolean selected = item.isDayEnabled( i );
      String dayname = cal.getDisplayName( Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault() );

      if( selected )
       {
        if( builder.length() > 0 ) builder.append( ", " );

        builder.append( dayname );
       }

      cal.add( Calendar.DAY_OF_WEEK, 1 );
     }


    return builder.toString();
   }

  // *********************************************************************
  //
  // Layout and Measurement

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
    // Checkbox
    enableBox.layout( padding, padding, padding * 2 + enableBox.getMeasuredWidth(), getHeight() - padding );

    // Time and days
    int left = padding * 2 + enableBox.getMeasuredWidth();

    // Each text view sits directly below the previous one, starting below the top padding and to
    // the right of the checkbox.
    int b1 = padding + timeView.getMeasuredHeight();
    timeView.layout( left, padding, getWidth(), b1 );

    int b2 = b1 + daysView.getMeasuredHeight();
    daysView.layout( left, b1, getWidth(), b2 );

    int b3 = b2 + messageView.getMeasuredHeight();
    messageView.layout( left, b2, getWidth(), b3 );
   }


  /**
   * The checkbox is first measured freely to get its width, and the text views get the width left
   * after it and four paddings.
   */
  @Override
  protected void onMeasure(int widthSpec, int heightSpec)
   {
    // Checkbox measure
    enableBox.measure(MeasureSpecs.UNSPECIFIED, MeasureSpecs.UNSPECIFIED );

    // Time and days measure
    int w = MeasureSpecs.getSize( widthSpec ) - enableBox.getMeasuredWidth() - padding * 4;

    timeView.measure( MeasureSpecs.exactly( w ), MeasureSpecs.UNSPECIFIED );
    daysView.measure( MeasureSpecs.exactly( w ), MeasureSpecs.UNSPECIFIED );
    messageView.measure( MeasureSpecs.exactly( w ), MeasureSpecs.UNSPECIFIED );

    int h = timeView.getMeasuredHeight() + daysView.getMeasuredHeight() + messageView.getMeasuredHeight();

    // The checkbox is measured again at exactly the text height so it fills the row vertically in
    // onLayout.
    enableBox.measure( MeasureSpecs.exactly( enableBox.getMeasuredWidth() ), MeasureSpecs.exactly( h ) );


    // Row height is the sum of the three text heights plus top and bottom padding.
    setMeasuredDimension( MeasureSpecs.getSize( widthSpec ), h + padding * 2 );
   }


  public ReminderItem getData() { return reminder; }


  /**
   * Toggles that match the bound reminder, such as those made by bind itself, are not reported.
   */
  private void onEnableToggled(OnReminderEnableChangedListener listener, CompoundButton button, boolean newState)
   {
    // Only report when the state differs from the bound reminder
    if( reminder != null && reminder.isEnabled() != newState )
     {
      listener.onEnabledChanged( reminder, newState );
     }
   }


  public void setOnReminderEnableChanged(OnReminderEnableChangedListener listener)
   {
    // A null listener removes any existing checkbox listener.
    CompoundButton.OnCheckedChangeListener changeListener = listener == null ? null :
      (button, newState) -> onEnableToggled( listener, button, newState );

    enableBox.setOnCheckedChangeListener( changeListener );
   }
 }
