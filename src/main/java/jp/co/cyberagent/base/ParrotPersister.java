/*
 * Storage contract through which ParrotBase keeps its device and user token. It has separate
 * external and internal device slots and one user-token slot. Every method except onCreate
 * declares IOException, so each load, save, migrate and copy call must handle a storage failure.
 */
package jp.co.cyberagent.base;

import android.content.Context;

import java.io.IOException;

import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotUserToken;

/**
 * Where ParrotBase keeps its device and user token.
 */
interface ParrotPersister {

	void onCreate(Context context, Base base);

	void saveDevice(ParrotDevice device) throws IOException;

	void saveDeviceToInternal(ParrotDevice device) throws IOException;

	void saveUserToken(ParrotUserToken token) throws IOException;

	ParrotDevice loadExternalDevice() throws IOException;

	ParrotDevice loadInternalDevice() throws IOException;

	ParrotUserToken loadUserToken() throws IOException;

	ParrotUserToken migrateTokenFromOldVersion() throws IOException;

	ParrotDevice migrateDeviceFromOldVersion() throws IOException;

	ParrotUserToken migrateTokenFromOldParrot(ParrotDevice device) throws IOException;

	ParrotDevice migrateDeviceFromOldParrot() throws IOException;

	boolean copyFromExternalToInternal() throws IOException;
}
