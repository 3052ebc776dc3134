package net.norsano.android.launchx.free.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.valsatro.lib.utils.FlurryUtils;

/**
 * This is the service for licensing services.
 * <p>
 * Checks the user's purchase in the background and stores the time of a successful check.
 *  
 */
public class LXAndService extends IntentService {
	
	public static boolean performingValidation = false;

	public LXAndService() {
		super("LXAndService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	protected void onHandleIntent(Intent intent){
		try{
			performingValidation =  true;
			FlurryUtils.startSession(this);
			int checkResult = AppStoreUtils.checkPurchase(this);
			if (checkResult == AppStoreUtils.CHECK_RESULT_VALID){
				AppStoreUtils.setCheckedOn(this, System.currentTimeMillis());
			}
		}catch(Exception x){
			return;
		}finally{
			performingValidation = false;
			FlurryUtils.endSession(this);
			this.stopSelf();
		}
	}

}
