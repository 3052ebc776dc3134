/*
 * Runs as an invisible activity that dispatches actions: it reads an action code from its
 * launching intent. For the contact-dialog action it loads an LXContact from ContactsDb and shows
 * a three-row list dialog titled with the contact's name and number. Picking a row builds that
 * contact's intent for the matching action and starts it. The activity finishes when the intent or
 * contact id is missing, when the contact is not found, after a row is picked, and whenever the
 * dialog is dismissed, including by onPause.
 */
package net.norsano.android.launchx.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norsano.android.launchx.free.db.ContactsDb;
import net.norsano.android.launchx.free.db.LXContact;

public class LXActionActivity extends Activity
{

    public static final String EXTRA_LX_ACTION = "EXTRA_LX_ACTION";

    public static final int ACTION_INVALID = -1;

    public static final int ACTION_CONTACT_DIALOG = 0;

    public static final String EXTRA_LX_CONTACT_ID = "EXTRA_LX_CONTACT_ID";

    private AlertDialog mContactActionAlert;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        // Hiding the activity's own window leaves the AlertDialog as the only thing the user sees.
        setVisible( false );
        mContactActionAlert = null;

        Intent data = getIntent();
        if (data == null)
        {
            finish();
            return;
        }
        // A launching intent without this extra reads as ACTION_INVALID and is closed straight
        // away by the first case.
        int action = data.getIntExtra( EXTRA_LX_ACTION, ACTION_INVALID );

        switch (action)
        {
        case ACTION_INVALID:
            finish();
            break;
        case ACTION_CONTACT_DIALOG:
            actionContactDialog( data );
            break;
        }

    }

    @Override
    protected void onPause ()
    {
        // The dialog exists only if a contact was found, hence the null check. Dismissing it fires
        // the OnDismissListener set below, which finishes the activity once the user leaves it.
        if (mContactActionAlert != null)
        {
            mContactActionAlert.dismiss();
        }
        super.onPause();
    }

    private void actionContactDialog (Intent data)
    {
        // -1 is the sentinel for a missing extra, so an intent without a contact id ends the
        // activity without touching the database.
        long lxContactId = data.getLongExtra( EXTRA_LX_CONTACT_ID, -1 );
        if (lxContactId == -1)
        {
            finish();
        }
        else
        {
            // The database is opened just for this single lookup and closed before the dialog is
            // built. Only the returned LXContact is used after that.
            ContactsDb contactsDb = new ContactsDb( this );
            contactsDb.open();
            final LXContact lxContact = contactsDb.getContact( lxContactId );
            contactsDb.close();

            if (lxContact != null)
            {

                // Each map becomes one row, and the list order here fixes the row positions that
                // the click handler maps to action codes.
                List<Map<String, String>> adapterData = new ArrayList<Map<String, String>>();
                Map<String, String> itemMap_1 = new HashMap<String, String>();
                Map<String, String> itemMap_2 = new HashMap<String, String>();
                Map<String, String> itemMap_3 = new HashMap<String, String>();

                itemMap_1.put( "title", "Open Contact" );
                itemMap_1.put( "icon", "2130837515" );
                itemMap_2.put( "title", "Call Contact" );
                itemMap_2.put( "icon", "2130837512" );
                itemMap_3.put( "title", "Compose Message" );
                itemMap_3.put( "icon", "2130837517" );
                adapterData.add( itemMap_1 );
                adapterData.add( itemMap_2 );
                adapterData.add( itemMap_3 );

                // The from-keys and to-ids pair up by position: "title" fills the title view and
                // "icon" fills the icon view of widget_contact_action_row.
                SimpleAdapter simpleAdapter = new SimpleAdapter(
                        LXActionActivity.this, adapterData,
                        R.layout.widget_contact_action_row, new String[]
                        { "title", "icon" }, new int[]
                        { R.id.widget_contact_action_row_title,
                                R.id.widget_contact_action_row_icon }
                );
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        LXActionActivity.this );
                // The title reads as displayName <phoneNumber>, built from the loaded contact.
                builder.setTitle( lxContact.getDisplayName() + " <"
                        + lxContact.getPhoneNumber() + ">" );
                // Contact action codes, in the same order as the list items
                final int[] contactActions =
                { LXContact.ACTION_OPEN_CONTACT, LXContact.ACTION_DIRECT_CALL, LXContact.ACTION_COMPOSE_MESSAGE };
                // which is the clicked row's position. For example, tapping the second row gives
                // which = 1, which selects ACTION_DIRECT_CALL from contactActions.
                builder.setAdapter( simpleAdapter,
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick (DialogInterface dialog,
                                    int which)
                            {
                                performContactAction( lxContact,
                                        contactActions[which] );
                                finish();
                            }
                        } );
                mContactActionAlert = builder.create();
                // Finishing on dismiss, whether by back, an outside tap or onPause, keeps the
                // invisible activity from lingering with nothing on screen.
                mContactActionAlert
                        .setOnDismissListener( new DialogInterface.OnDismissListener()
                        {

                            @Override
                            public void onDismiss (DialogInterface dialog)
                            {
                                finish();
                            }
                        } );
                mContactActionAlert.show();

            }
            else
            {
                // The contact was deleted since the widget was drawn: there is no dialog to show.
                finish();
            }

        }

    }

    /**
     * Asks the contact for the intent of the given action and starts it. If no installed app can
     * handle it, the ActivityNotFoundException is logged and a toast is shown instead of the
     * activity crashing.
     */
    private void performContactAction (LXContact lxContact, int action)
    {
        Intent intent = lxContact.getActionIntent( this, action );
        try
        {
            startActivity( intent );
        }
        catch (ActivityNotFoundException e)
        {
            Log.e( "LaunchX", "LXActionActivity.performContactAction()",
                    e );
            Toast.makeText( this, "No Application found to handle this action",
                    Toast.LENGTH_LONG ).show();
        }

    }

}
