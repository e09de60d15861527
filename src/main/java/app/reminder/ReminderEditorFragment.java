/*
 * Edits a single reminder in a dialog, working on a copy so the loaded reminder stays as it was.
 * Each form row opens a picker dialog, and the result comes back through a listener registered in
 * onCreate. The matching apply method then updates the copy and refreshes that row's subtitle.
 * Saving or confirming a delete serializes the copy into a bundle sent under the caller's request
 * key, and setResultListener turns that bundle into a ReminderResult. On dismiss, the copy is
 * compared with the loaded reminder to decide whether to ask about unsaved edits.
 */
package app.reminder;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lordevex.blood.pressure.R;

import app.display.AnimationType;
import validation.Checks;
import app.dialogs.BaseAlertDialog;
import app.dialogs.ItemSelectDialog;
import app.dialogs.MultiSelectDialog;
import app.dialogs.NamedItem;
import app.dialogs.TextEditDialog;
import app.dialogs.TextMsgDialog;
import app.dialogs.TimeEditDialog;
import app.forms.ActionButton;
import app.forms.ButtonElement;
import app.forms.DividerElement;
import app.forms.ThemedForm;
import app.fragments.AppContext;
import app.fragments.BaseFragment;
import app.fragments.DialogStyle;
import app.fragments.DismissConfig;
import app.fragments.FragmentHost;
import app.profile.Profile;
import app.profile.ProfileManager;
import util.ReadingConsumer;
import app.util.TimeFormat;
import bloodpressure.model.ReminderItem;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ReminderEditorFragment extends BaseAlertDialog
 {

  /**
   * Form holding the rows; element ids 1 to 4 are profile, time, days and message, and 5 is
   * delete, and the apply methods find their row again by these ids.
   */
  private ThemedForm itemList;
  /**
   * Working copy that every apply method mutates and that save or delete sends back.
   */
  private ReminderItem reminder; // current
  /**
   * Stays exactly as deserialized from the arguments so getDismissConfig can detect edits with
   * equals.
   */
  private ReminderItem originalReminder;  // when loaded


  /**
   * Prefixed with the class name so results from the child dialogs opened here are told apart from
   * other listeners on the same host.
   */
  private final static String nameKey = ReminderEditorFragment.class.getName() + ":name";
  private final static String daysKey = ReminderEditorFragment.class.getName() + ":days";
  private final static String timeKey = ReminderEditorFragment.class.getName() + ":time";
  private final static String deleteKey = ReminderEditorFragment.class.getName() + ":delete";
  private final static String profileKey = ReminderEditorFragment.class.getName() + ":profile";

  
  /**
   * Whitespace is trimmed before storing; row 4's change listener then re-reads the message into
   * its subtitle.
   */
  private void applyName(String newName)
   {

    reminder.setMessage(newName.trim());

    // notify
    itemList.findById( 4 )
     .animate( AnimationType.ValueChangedAnim )
       .notifyChanged();
   }


  private void applyProfile(Integer id)
   {
    Profile[] profiles = ProfileManager.getVisibleProfiles();

    // The id is an index into the visible profiles, in the same order showProfilePicker listed
    // them; an out-of-range index leaves the profile unchanged.
    Profile profile = id < profiles.length && id >= 0 ? profiles[id] : null;

    reminder.setProfile( profile == null ? reminder.getProfile() : profile.getProfileId() );

    // notify
    itemList.findById( 1 )
      .animate( AnimationType.ValueChangedAnim )
        .notifyChanged();
   }


  private void applyTime(TimeEditDialog.TimeResult time)
   {
    // Stored as minutes since midnight, e.g. 18:30 gives 18 * 60 + 30 = 1110.
    reminder.setTimeOfDay( time.hour * 60 + time.minute  );

    // notify
    itemList.findById( 2 )
      .animate( AnimationType.ValueChangedAnim )
        .notifyChanged();
   }


  private void applyDays(NamedItem[] days)
   {
    // The first seven items are read in the Monday-first order that showDaysPicker built them in,
    // so index 0 is Monday.
    boolean[] enabledDays = new boolean[7];

    enabledDays[0] = days[0].selected;
    enabledDays[1] = days[1].selected;
    enabledDays[2] = days[2].selected;
    enabledDays[3] = days[3].selected;
    enabledDays[4] = days[4].selected;
    enabledDays[5] = days[5].selected;
    enabledDays[6] = days[6].selected;

    reminder.setDayOfWeek( enabledDays );

    // notify
    itemList.findById( 3 )
      .animate( AnimationType.ValueChangedAnim )
        .notifyChanged();
  }


//
// Send result
//

  private void sendResult()
   {
    // The key "bp.reminder" is the one ReminderResult reads; isDeleted false marks a save.
    Bundle bundle = new Bundle();

    bundle.putString( "bp.reminder", reminder.serialize() );
    bundle.putBoolean( "isDeleted", false );


    // The request key was stored by show, so the result reaches the listener the caller registered
    // with setResultListener under that key.
    String key = requireArguments().getString( "requestKey" );

    sendResult( key, bundle );
    dismiss();
   }


  public static void show(FragmentHost host, String requestKey, ReminderItem reminder)
   {
    // A null reminder starts a new one for the current profile at 1080 minutes (18:00), enabled on
    // all seven days with an empty message.
    Checks.requireHost( host );

    Bundle bundle = new Bundle();

    // Create new reminder ... or edit existing one
    if( reminder == null )
     {
      reminder = new ReminderItem(
          null, Profile.getCurrent().getProfileId(), 1080, true,
          new boolean[] {true, true, true, true, true, true, true},
          "" );

      // Flags the editor as new so createInternalView leaves out the delete row.
      bundle.putBoolean( "isnew", true );
     }

    bundle.putString( "reminder", reminder.serialize() );
    bundle.putString( "requestKey", requestKey );

    DialogStyle style = new DialogStyle( DialogStyle.DEFAULT );

    style.addFlag( 2 );

    // Flag 4 is only added when the layout is not wide.
    if(! AppContext.isWide() )
       style.addFlag( 4 );

    new Builder( host, new ReminderEditorFragment() )
        .addArguments( bundle )
        .setStyle( style )
          .withSetCancel()
            .build();
   }


  /**
   * Sends the edited copy, not the loaded one, with isDeleted true so the receiver can drop it.
   */
  private void sendDelete()
   {
    Bundle bundle = new Bundle();

    bundle.putString( "bp.reminder", reminder.serialize() );

    bundle.putBoolean( "isDeleted", true );


    String key = requireArguments().getString( "requestKey" );

    sendResult( key, bundle );
    dismiss();
   }


  // **********************************************************************
  //

  private void showMessageEditor(ButtonElement button)
   {
    // The entered text returns under nameKey and reaches applyName through the listener set in
    // onCreate.
    TextEditDialog.newBuilder( this, nameKey )
      .setText( reminder.getMessage() )
        .setHintResource( 0 )
          .setTitle( R.string.bp_reminders_Message )
            .setButtons(
              R.string.frag_entryeditor_set,
              R.string.frag_entryeditor_cancel, 0
             )
              .build();
   }


  private void showMessageText(ButtonElement button)
   {
    String text = reminder.getMessage();

    button.setSubtitle( text );
   }


  private void showDeleteConfirm(ActionButton button)
   {
    // The positive button posts deleteKey, which onCreate routes to sendDelete.
    new TextMsgDialog.TextMsgBuilder( this )
      .setTextResource( R.string.bp_reminders_Delete_AreYouSure )
        .withDelete()
          .setPositiveButtonKey( deleteKey )
            .build();
   }


  // -------------------------------------------------------------

  private void showProfilePicker(Resources resources, ButtonElement button)
   {
    // Lists profile names in visible order and preselects the reminder's profile; if it is not
    // among them, index 0 stays selected.
    Profile[] profiles = ProfileManager.getVisibleProfiles();
    String[] profileNames = new String[profiles.length];
    int current = 0;

    for (int i = 0; i < profiles.length; i++)
     {
      profileNames[i] = profiles[i].getName();

      if( profiles[i].getProfileId() == reminder.getProfile() )
          current = i;
     }

    String title = resources.getString( R.string.fprof_title );

    ItemSelectDialog.show( this, profileKey, title, profileNames, current );
   }


  private void showProfileText(ButtonElement button)
   {
    // The reminder may point to a profile that no longer exists, so a placeholder is shown in that
    // case.
    Profile profile = ProfileManager.findProfileById( reminder.getProfile() );

    button.setSubtitle( profile == null ? "(Deleted profile)" : profile.getName() );
   }


  // -------------------------------------------------------------

  private void showTimePicker(ButtonElement button)
   {
    // Minutes are turned into hours and minutes through a UTC calendar so no zone offset shifts
    // them, e.g. 1110 minutes is 66,600,000 ms, which reads as 18:30.
    GregorianCalendar cal = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) );

    cal.setTimeInMillis( reminder.getTimeOfDay() * 60L * 1000L );

    int hours = cal.get( Calendar.HOUR_OF_DAY );
    int minutes = cal.get( Calendar.MINUTE );
    // The 12 or 24 hour choice comes from the current profile, not the reminder's profile.
    boolean b24 = Profile.getCurrent().isUse24Hour();

    TimeEditDialog.show( this, timeKey, hours, minutes, b24 );
   }


  private void showTimeText(ButtonElement button)
   {
    boolean use24hour = Profile.getCurrent()
      .isUse24Hour();

    String text = TimeFormat.formatTime( button.getContext(), use24hour, reminder.getTimeOfDay() );

    button.setSubtitle( text );
   }


  // -------------------------------------------------------------


  private void showDaysPicker(Resources resources, ButtonElement button)
   {
    NamedItem[] days = new NamedItem[7];

    // The calendar is rolled forward to a Monday so that index 0 gets Monday's localized long
    // name, matching applyDays.
    GregorianCalendar cal = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) );

    for (; cal.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY; )
      cal.add( Calendar.DAY_OF_WEEK, 1 );


    String groupname = resources.getString( R.string.bp_reminders_RepeatOnDays_SelectUnselectAll );

    for( int i = 0; i < 7; i++ )
     {
      boolean selected = reminder.isDayEnabled( i );

      String dayname = cal.getDisplayName( Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault() );

      days[i] = new NamedItem( groupname, dayname, selected );

      cal.add( Calendar.DAY_OF_WEEK, 1 );
     }


    // The selection comes back under daysKey and is applied by applyDays.
    MultiSelectDialog.showMultiSelect(
        this, daysKey,
        true, days, R.string.bp_reminders_RepeatOnDays
    );

   }


  private void showDaysText(ButtonElement button)
   {
    button.setSubtitle( ReminderItemView.formatDays( reminder ) );
   }


//
// Form
//

  @Override
  protected View createInternalView(LayoutInflater inflater, Bundle savedState)
   {
    // Each row's click listener opens its picker and its change listener writes its subtitle; the
    // final notifyChanged fills in every subtitle from the working copy.
    Context ctx = inflater.getContext();
    Resources resources = ctx.getResources();

    setTitleRes( R.string.bp_reminders_ReminderEditorCaption );

    //
    itemList = new ThemedForm( ctx );

    itemList
      .addIcon( 1 )
        .setTitle( resources.getString( R.string.bp_reminders_Profile ) )
          .setClickListener( button -> showProfilePicker( resources, (ButtonElement) button ) )
            .setChangeListener( button -> showProfileText( (ButtonElement) button ) );


    //
    itemList.addSeparator( DividerElement.DividerStyle.SmallGray );


    itemList
      .addIcon( 2 )
        .setTitle( resources.getString( R.string.bp_reminders_Time ) )
          .setClickListener( button -> showTimePicker( (ButtonElement) button ) )
            .setChangeListener( button -> showTimeText( (ButtonElement) button ) );


    //
    itemList.addSeparator( DividerElement.DividerStyle.SmallGray );


    itemList
      .addIcon( 3 )
        .setTitle( resources.getString( R.string.bp_reminders_RepeatOnDays ) )
          .setClickListener( button -> showDaysPicker( resources, (ButtonElement) button ) )
            .setChangeListener( button -> showDaysText( (ButtonElement) button ) );


    //
    itemList.addSeparator( DividerElement.DividerStyle.SmallGray );


    itemList
      .addIcon( 4 )
        .setTitle( resources.getString( R.string.bp_reminders_Message ) )
          .setClickListener( button -> showMessageEditor( (ButtonElement) button ) )
            .setChangeListener( button -> showMessageText( (ButtonElement) button ) );


    //
    if(! requireArguments().getBoolean( "isnew", false ) )
     {
      itemList.addSeparator( DividerElement.DividerStyle.MediumGray );

      ((ActionButton) itemList
        .addButton( 5 )
          .setTitle( resources.getString( R.string.bp_reminders_Delete ) )
            .setClickListener( button -> showDeleteConfirm( (ActionButton) button ) ))
              .addAction( 0, R.drawable.bp_action_delete, ActionButton.ActionSide.RIGHT, null);
     }


    itemList.addSeparator( DividerElement.DividerStyle.MediumColored );


    //

    itemList.notifyChanged();

    return itemList.getView();
   }


//
// Events
//

  @Override
  public void onCreate(Bundle savedState)
   {
    // Saved state, when present, restores the unsaved edits after recreation; otherwise the copy
    // is built from the original so edits never touch it.
    super.onCreate( savedState );

    Bundle args = requireArguments();

    String serialized = args.getString( "reminder" );

    originalReminder = new ReminderItem( serialized );

    reminder = savedState != null && savedState.containsKey( "bp.reminder" ) ?
      new ReminderItem( savedState.getString( "bp.reminder" ) ) :
          new ReminderItem( originalReminder );


    // Listeners are registered here, on every creation, so results from child dialogs reach this
    // instance even after it was recreated.
    TextEditDialog.listenForText( this, nameKey, text -> applyName( (String) text ));

    setResultRunnable( this, deleteKey, this::sendDelete);

    ItemSelectDialog.setResultListener( this, profileKey, integer -> applyProfile( (Integer) integer ) );
    TimeEditDialog.setResultListener( this, timeKey, t -> applyTime( (TimeEditDialog.TimeResult) t ));
    MultiSelectDialog.listenForSelection( this, daysKey, nameItems -> applyDays( (NamedItem[]) nameItems ));

   }


  @Override
  public void onSaveInstanceState(Bundle outState)
   {
    // Saves the working copy under the key onCreate restores from.
    if( reminder != null ) outState.putString( "bp.reminder", reminder.serialize() );
    super.onSaveInstanceState( outState );
   }


  /**
   * Returns null when nothing changed; otherwise asks with save and dismiss choices, whose outcome
   * comes back through onConfirmResult.
   */
  @Override
  protected DismissConfig getDismissConfig(BaseFragment.DismissReason reason)
   {
    // Check if has unsaved changes/ edits
    boolean doConfirm = reminder != null && ! reminder.equals( originalReminder );

    if( doConfirm )
     {
      Resources resources = getResources();

      String title = resources.getString( R.string.frag_entryeditor_dismiss_title );
      String text = resources.getString( R.string.frag_entryeditor_dismiss_text );

      // The message is padded with a blank line above and below, and an empty title is passed as
      // null.
      String msg = "\n" + text + "\n";

      return new DismissConfig(

          title.isEmpty() ? null : title,
          msg,
          R.string.frag_entryeditor_dismiss_save,
          0,
          R.string.frag_entryeditor_dismiss_dismiss
      );
     }

    return null;
   }


  @Override
  protected boolean handleButton(View button, DialogButton which)
   {
    // Only the positive button saves; any other button closes without sending a result.
    if( which == DialogButton.POSITIVE ) sendResult();

    else dismiss();

    return true;
   }


  @Override
  protected void onConfirmResult(boolean okPressed, boolean selected)
   {
    // Nothing is done once the fragment is detached; a true okPressed saves through sendResult,
    // which also dismisses.
    if( isDetached() ) return;

    if( selected ) dismiss();

    if( okPressed ) sendResult();

   }


//
// Result
//

  private static void deliverResult(ReadingConsumer listener, Bundle result)
   {
    // Wraps the raw bundle as a ReminderResult before handing it to the caller.
    listener.accept( new ReminderResult( result ) );
   }


  public static void setResultListener(FragmentHost host, String requestId, ReadingConsumer listener)
   {
    host.addResultListener( requestId, result -> deliverResult( listener, result ) );
   }


//
// Payload
//

  public static class ReminderResult
 {
  /**
   * Decoded from the "bp.reminder" string; deleted is false for a save and true for a delete.
   */
  public final ReminderItem reminder;
  public final boolean deleted;

  ReminderResult(Bundle bundle)
   {
    deleted = bundle.getBoolean( "isDeleted" );

    reminder = new ReminderItem( bundle.getString( "bp.reminder" ) );
   }
 }
}
