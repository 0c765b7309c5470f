package co.talravio.DataVaultPasswordManager;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Fetches the current Dropbox account in the background, then calls onComplete with it or
 * onError with what went wrong.
 */
public class GetDropboxAccountTask extends AsyncTask<Void, Void, FullAccount> {

	public interface Callback {
		void onComplete(FullAccount result);
		void onError(Exception e);
	}

	private final DbxClientV2 _client;
	private final Callback _callback;
	private Exception _exception;

	public GetDropboxAccountTask(DbxClientV2 client, Callback callback) {
		_client = client;
		_callback = callback;
	}

	@Override
	protected FullAccount doInBackground(Void... params) {
		try {
			return _client.users().getCurrentAccount();
		} catch (Exception e) {
			_exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(FullAccount result) {
		if(_exception != null) {
			_callback.onError(_exception);
		} else {
			_callback.onComplete(result);
		}
	}
}
