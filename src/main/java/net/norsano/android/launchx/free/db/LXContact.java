/*
 * Represents a contact as a launcher item. It holds the contact ID, lookup key, phone number and
 * an action code, loads a resized, corner-rounded photo icon, and builds the Intent that opening
 * the item fires. On Eclair and later, loadIcon re-resolves the contact through its lookup key and
 * reads the photo by reflection; older platforms use Contacts.People. getLaunchIntent goes through
 * getActionIntent with the stored action, so a later setAction changes what the next launch does.
 */
package net.norsano.android.launchx.free.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;

import java.io.InputStream;
import java.lang.reflect.Method;

import net.norsano.android.launchx.free.LXActionActivity;
import net.norsano.android.launchx.free.R;
import net.norsano.android.launchx.free.reflection.SdkReflect;
import net.norsano.android.launchx.free.utils.LXUtils;
import net.norsano.android.launchx.free.widget.LXWidgetProviderMain;

public class LXContact extends LXItem {
	
	/**
	 * Action codes for getActionIntent. Only codes 1 to 4 have their own case; 0 and any unknown
	 * value fall to the default branch, which opens the actions dialog.
	 */
	public static final int ACTION_SHOW_ACTIONS_DIALOG = 0;
	public static final int ACTION_COMPOSE_MESSAGE = 1;
	public static final int ACTION_OPEN_CONTACT = 2;
	public static final int ACTION_CALL_OPEN_DIALER = 3;
	public static final int ACTION_DIRECT_CALL = 4;
	
	private long mContactId;
	private long mPhoneId;
	private String mPhoneNumber;
	private int mAction;
	/**
	 * Used together with mContactId to build the lookup URI that finds the contact again in
	 * loadIcon and ACTION_OPEN_CONTACT.
	 */
	private String mLookupKey;
	
	public LXContact (long itemId, long contactId, long phoneId, String name, String phoneNumber, int action, String lookupKey) {
		
		super(itemId, TYPE_CONTACT, null, null, true);
		
		mDisplayName = name;
		mContactId = contactId;
		mPhoneId = phoneId;
		mPhoneNumber = phoneNumber;
		mAction = action;
		mLookupKey = lookupKey;
		
	}
	
	@Override
	public Bitmap loadIcon(Context context, int iconSizeType, LXIconsPack iconsPack) {
		
		Bitmap preResizedIcon = null;

		// ContactsContract members are reached through SdkReflect and reflection rather than
		// direct references; before Eclair only the Contacts.People API is used.
		if (SdkReflect.isAtLeastEclair()) {
			
			// determine the current contact ID
			Uri lookupUri = SdkReflect.getContactsContract_Contacts_getLookupUri (mContactId, mLookupKey);
			String projectionContactsContactId = SdkReflect.getContactsContract_ContactsId();
			String[] projection = {projectionContactsContactId};
			Cursor contactsCursor = context.getContentResolver().query (lookupUri, projection, null, null, null);

			// -1 means the lookup query returned no row. In that case the stored mContactId builds
			// the URI instead. For example, a missing row gives the contacts URI with mContactId
			// appended. The resolved ID is never written back into mContactId.
			long newContactId = -1;
			if (contactsCursor.moveToFirst()) {
				newContactId = contactsCursor.getLong (contactsCursor.getColumnIndex (projectionContactsContactId));
			}
			contactsCursor.close();
			
			Uri contactUri = null;
			if (newContactId != -1) {
				contactUri = ContentUris.withAppendedId (SdkReflect.getContactsContractContactsContentUri(), newContactId);
			} else {
				contactUri = ContentUris.withAppendedId (SdkReflect.getContactsContractContactsContentUri(), mContactId);
			}

			// Any failure here (missing class or method, invoke error, decode or close error) is
			// swallowed. preResizedIcon then stays null, or keeps whatever was decoded, and the
			// null check below supplies the default drawable.
			try {
				Class<?> contactsClass = Class.forName ("android.provider.ContactsContract$Contacts");
				Method openPhotoStreamMethod = contactsClass.getMethod("openContactPhotoInputStream", ContentResolver.class, Uri.class);
				InputStream is = (InputStream) openPhotoStreamMethod.invoke (null, context.getContentResolver(), contactUri);
				preResizedIcon = BitmapFactory.decodeStream (is);
				if (is != null)
					is.close();
			} catch (Exception e) {
				// nothing to do
			}

		} else {
			Uri person = ContentUris.withAppendedId (Contacts.People.CONTENT_URI, mContactId);
			preResizedIcon = Contacts.People.loadContactPhoto (context, person, R.drawable.contact_default, null);
		}
		
		// Covers both branches when the contact has no photo or loading failed, so preResizedIcon
		// is non-null for the resize and recycle that follow.
		if (preResizedIcon == null) {
			preResizedIcon = BitmapFactory.decodeResource (context.getResources(), R.drawable.contact_default);
		}
		
		Bitmap icon = LXUtils.resizeBitmap (preResizedIcon, LXWidgetProviderMain.getIconSizePx (context, iconSizeType));
		
		// now softly round the corners of the resized icon
		icon = LXUtils.getRoundedCornerBitmap (context, icon, mAction);
		
		// no longer needed
		preResizedIcon.recycle();
		
		return icon;
		
	}
	
	public final Intent getActionIntent (Context context) {
		return getActionIntent (context, mAction);
	}
	
	public final Intent getActionIntent (Context context, int actionType) {
		
		Intent launchIntent = null;
		
		switch (actionType) {
			// The default label is listed first, but a switch still tries every case label before
			// falling back to it. It sends the item's own mItemId, not mContactId, under the
			// contact-ID extra, for LXActionActivity to show the contact dialog.
			default:
				launchIntent = new Intent (context, LXActionActivity.class);
				launchIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchIntent.putExtra ("EXTRA_LX_ACTION", LXActionActivity.ACTION_CONTACT_DIALOG);
				launchIntent.putExtra ("EXTRA_LX_CONTACT_ID", mItemId);
				launchIntent.setData (LXWidgetProviderMain.getDummyUri());
				break;
			case ACTION_COMPOSE_MESSAGE:
				// The same stored phone number feeds the SMS, dial and direct-call branches.
				Uri smsUri = Uri.parse ("smsto:" + mPhoneNumber);
				launchIntent = new Intent (Intent.ACTION_SENDTO, smsUri);
				break;
			case ACTION_CALL_OPEN_DIALER:
				launchIntent = new Intent (Intent.ACTION_DIAL, Uri.parse ("tel:" + mPhoneNumber));
				break;
			case ACTION_DIRECT_CALL:
				launchIntent = new Intent (Intent.ACTION_CALL, Uri.parse ("tel:" + mPhoneNumber));
				break;
			// On Eclair and later this opens the same lookup URI used by loadIcon; older platforms
			// view the People row by the stored ID.
			case ACTION_OPEN_CONTACT:
				if (SdkReflect.isAtLeastEclair()) {
					launchIntent = new Intent (Intent.ACTION_VIEW, SdkReflect.getContactsContract_Contacts_getLookupUri (mContactId, mLookupKey));
				} else {
					launchIntent = new Intent (Intent.ACTION_VIEW, ContentUris.withAppendedId (Contacts.People.CONTENT_URI, mContactId));
				}
				break;
		}

		return launchIntent;
		
	}

	@Override
	public Intent getLaunchIntent(Context context) {
				
		return getActionIntent (context);
		
	}

	public void setAction(int action) {
		mAction = action;
	}
	
	public int getAction() {
		return mAction;
	}

	public long getContactId() {
		return mContactId;
	}
	
	public void setContactId (long contactId) {
		mContactId = contactId;
	}
	
	public String getLookupKey () {
		return mLookupKey;
	}
	
	public void setLookupKey (String lookupKey) {
		mLookupKey = lookupKey;
	}
	
	public long getPhoneId() {
		return mPhoneId;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
}
