/*
 * Provides the ICloudStorage operations for a cloud kept on the device's own storage, where block
 * upload and download are plain file copies between folders. Results are reported through
 * IFileOperations callbacks on the context given to the constructor, while account data goes to
 * the DBHelper singleton and the IUserInfo callback. Uploads read blocks from the app cache
 * folder, and downloads read them from the local cloud folder or from a folder the caller names.
 */
package com.quaratra.modules.clouds.local;

import android.content.Context;

import com.quaratra.application.interfaces.ICloudStorage;
import com.quaratra.application.interfaces.IFileOperations;
import com.quaratra.application.interfaces.IUserInfo;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.model.Block;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.CloudInfo;
import com.quaratra.application.model.FileAbstractModel;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.Item;
import com.quaratra.application.model.PrivateKeyMetadata;
import com.quaratra.utils.Utils;
import com.quaratra.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Local implements ICloudStorage {
	private static final String LOG_TAG = "Local";
	private DBHelper db ;
	private Context mContext;	
	private IFileOperations mUICallback ;
	private IUserInfo mIUserInfo ;

	
	/**
	 * Each callback field is set only when the context implements the matching interface, and the
	 * upload, download, share, remove and space methods report through them.
	 */
	public Local(Context context) {
		db = DBHelper.getInstance(context);
		mContext = context;
		if (context instanceof IFileOperations)
			mUICallback = (IFileOperations) context;
		if (context instanceof IUserInfo)
			mIUserInfo = (IUserInfo) context ;
		
	}

	@Override
	public void getCloudInfo() {
		updateCloudSpace();
	}

	@Override
	public void findOrCreateWorkFolder(String folderName) {
		createFolder();		
	}
	/**
	 * folderName is used as a directory path here. After the copy, the block ID becomes the file
	 * name, and the success event depends on whether fileObj is a PrivateKeyMetadata or a
	 * FileObject.
	 */
	@Override
	public void uploadFile( FileAbstractModel fileObj, 
			BlockContainer blockContainer,
			Block block, 
			String folderName) {
		File sourceFile = new File(Utils.getQuaraTraCacheFolder(mContext), block.getName());		
		if (sourceFile.exists()) {
			File destFile = new File(folderName, block.getName());				
			try (InputStream in = new FileInputStream(sourceFile)) {
				// The output stream is closed before any callback fires, so the copy is complete
				// when listeners hear of it; a failure while closing still reaches the IOException
				// branch.
				try (OutputStream out = new FileOutputStream(destFile)) {
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				}
				block.setId(destFile.getName());
				if(fileObj instanceof PrivateKeyMetadata)
					mUICallback.onBlockPrivateKeyUploadEvent((PrivateKeyMetadata)fileObj, block);
				else 
					mUICallback.onBlockUploadEvent((FileObject)fileObj, block);
			} catch (IOException e) {
				mUICallback.onErrorUploadBlockEvent(fileObj, blockContainer, block, e);
			}
		} else {
			mUICallback.onErrorUploadBlockEvent(
					fileObj, blockContainer, block, new Throwable("Block: " + block.getName()+ " not exist in temporary Folder"));
		}			
			
	}

	@Override
	public void shareFile(FileObject fileObj, Block block) {
		// No link is made: the share URL is set to "-1" and success is reported at once.
		block.setShareUrl("-1");
		mUICallback.onBlockShareEvent(fileObj, block);	
	}

	@Override
	public void downloadFile(FileAbstractModel fileObj, Block block, File localFile) {
		// This reads from the local cloud folder, not the cache folder used by uploadFile, and
		// overwrites localFile.
		File sourceFile = new File(Utils.getQuaraTraLocalCloudFolder(mContext), block.getName());		
		if (sourceFile.exists()) { 
			try (InputStream in = new FileInputStream(sourceFile)) {
				// localFile is the target file itself, not a directory.
				try (OutputStream out = new FileOutputStream(localFile)) {
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				}
				if(fileObj instanceof PrivateKeyMetadata)
					mUICallback.onBlockPrivateKeyDownloadEvent((PrivateKeyMetadata)fileObj, block);
				else 
					mUICallback.onBlockDownloadEvent((FileObject)fileObj, block);
			} catch (IOException e) {
				e.printStackTrace();
				mUICallback.onErrorDownloadBlockEvent(fileObj, block, e);
			}
		} else {
			mUICallback.onErrorDownloadBlockEvent(fileObj, block, new Throwable("File not exist in Local Folder"));

		}			
		
	}

	@Override
	public void downloadSharedFile(FileAbstractModel fileObj, Block block,
			File localFile) {
		// Every call reports a download error; nothing is read.
		mUICallback.onErrorDownloadBlockEvent(fileObj, block, new Throwable("File not exist in Local Folder"));

	}

	@Override
	public void removeFile(String blockName) {
		File file = new File( Utils.getQuaraTraLocalCloudFolder(mContext), blockName);
		// The remove event fires only when the file existed and was deleted; otherwise nothing is
		// reported.
		if ( file.exists() && file.delete()){
			mUICallback.onBlockRemoveEvent();
		}
	}
	
	@Override
	public ArrayList<Item> getFileList(){
		ArrayList<Item> items= new ArrayList<Item>();
		File folder = new File(Utils.getQuaraTraLocalCloudFolder(mContext));
		// listFiles returns null when the folder is missing or unreadable, giving an empty list;
		// both the ID and the name are the bare file name.
		File[] fileList = folder.listFiles();
		if ( fileList != null ) {
			for(File f : fileList){
				Item item = new Item(); 
				item.setCloud(Constants.CLOUD_ID_LOCAL);
				item.setId(f.getName());
				item.setName(f.getName());
				items.add(item);
			}
		}		
		return items;
	}
	
	@Override
	public void logoutUser() {
		// Only the database record is removed; this method deletes no files.
		db.removeCloud(Constants.CLOUD_ID_LOCAL);		
	}
	
	private void createFolder(){
		// The folder's path is stored as the cloud's folder ID.
		db.updateCloudFolderID(Constants.CLOUD_ID_LOCAL, Utils.getQuaraTraLocalCloudFolder(mContext));
	}
	
	/**
	 * Same copy and callbacks as downloadFile, but the caller chooses the source directory.
	 */
	public void downloadFileFromClientFolder(FileAbstractModel fileObj, Block block, File targetFile, String clientFolder){
		File sourceFile = new File(clientFolder, block.getName());		
		if (sourceFile.exists()) { 
			try (InputStream in = new FileInputStream(sourceFile)) {
				try (OutputStream out = new FileOutputStream(targetFile)) {
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				}
				if(fileObj instanceof PrivateKeyMetadata)
					mUICallback.onBlockPrivateKeyDownloadEvent((PrivateKeyMetadata)fileObj, block);
				else 
					mUICallback.onBlockDownloadEvent((FileObject)fileObj, block);
			} catch (IOException e) {
				e.printStackTrace();
				mUICallback.onErrorDownloadBlockEvent(fileObj, block, e);
			}
		} else {
			mUICallback.onErrorDownloadBlockEvent(fileObj, block, new Throwable("File not exist in Local Folder"));

		}		
	}
	
	public void updateCloudSpace(){
		CloudInfo cloudInfo = new CloudInfo(Constants.CLOUD_ID_LOCAL);
		cloudInfo.setTotal_size(Utils.getTotalSizeExternalSD());
		// Used space is total minus usable space, e.g. 64,000,000,000 total and 20,000,000,000
		// usable gives 44,000,000,000 used.
		cloudInfo.setUsed_size(Utils.getTotalSizeExternalSD() - Utils.getUsableSizeExternalSD());
		db.updateCloudSize(0, cloudInfo.getTotal_size(), cloudInfo.getUsed_size());
		// getCloudInfo delivers its result only through this callback.
		mIUserInfo.onGetCloudUserInfo(cloudInfo);
	}


}
