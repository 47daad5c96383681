/*
 * Turns incoming view, send and print intents into one print intent whose DATA_ARRAY extra lists
 * local file URIs, and offers helpers that resolve, copy and describe those URIs. normalizeIntent
 * picks a path by action: the print actions filter each URI through queryDataPath and
 * defineUriByContent, while view and send go through handleSingleDataAndStream. defineUriByContent
 * is the shared resolver. It maps content URIs to a MediaStore data path or copies them into the
 * external cache via toPrintableUri and createPrintFile, whose extension comes from the fallback
 * chain in getContentMimeType. The remaining helpers build metadata Bundles, classify URI schemes
 * and map print-job files to URIs.
 */
package com.hp.android.print.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.hp.android.exception.ServiceException;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.eprint.utils.ImageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of URI-related utility methods.
 */
public class PrintUriUtils {
    private static final String TAG = PrintUriUtils.class.getName();

    /**
     * Matches http, https or ftp, then "://", then one character that is neither whitespace nor
     * one of / $ . ? #, then any character, then a run of non-whitespace; callers use find, so the
     * match may sit anywhere in the string.
     */
    static final String URL_REGEX = "(https?|ftp)://[^\\s/$.?#].[^\\s]*";
    /**
     * Compared against the lowercased scheme in isHttpUri.
     */
    static final String SCHEME_HTTP = "http";
    static final String SCHEME_HTTPS = "https";
    
    /**
     * Returns null only for a null trigger; otherwise returns a new intent that carries the
     * trigger's extras and always ends with the PRINT action and the package set by IntentUtils.
     */
    @Nullable public static Intent normalizeIntent(Intent triggerIntent, ContentResolver resolver) throws ServiceException, IOException {

    	Intent normalizeIntent = null;
    	
    	if (triggerIntent != null) {
	        String triggerAction = triggerIntent.getAction();
	        String triggerType = null;
	
	        normalizeIntent = new Intent();
	        
	        Logger.info(TAG, "at normalizeIntent with action=" + triggerAction);
	        
	        // Extras are copied first so that the later DATA_ARRAY puts overwrite the copied value
	        // rather than being overwritten by it.
	        normalizeIntent.replaceExtras(triggerIntent.getExtras());
	        
	        boolean isViewIntent = (Intent.ACTION_VIEW.equals(triggerAction) || Intent.ACTION_SEND.equals(triggerAction));
	        // These three actions share the multi-URI path; ACTION_VIEW and ACTION_SEND take the
	        // single-URI path instead.
	        boolean isActionPrint = ("org.ralvino.intent.action.PRINT".equals(triggerAction) || "com.hpeprint.intent.action.PREVIEW".equals(triggerAction) || "org.ralvino.intent.action.JOB_SETUP".equals(triggerAction));
	        
	        if (isActionPrint){
	        	// The data URI alone is used when present; the DATA_ARRAY extra is read only when
	        	// getData is null.
	        	ArrayList<Uri> uris = getUrisFromIntent(triggerIntent);
	        
	        	ArrayList<Uri> printUris = new ArrayList<Uri>();
	
	        	if (uris != null) {
		        	for (Uri uri : uris) {
		
		        		if (uri == null) {
		        			Logger.info(TAG, "uri is null - this shouldn't happen !");
		        			// A null entry ends the loop, so URIs after it are not examined.
		        			break;
		        		} else {
			        		
							Logger.info(TAG, "uri scheme " + uri.getScheme());
				        	//verifying if the uri is a content and converting it to file uri
							if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
			    				// A content URI is kept only if the provider reports a data path;
			    				// otherwise it is dropped from printUris.
			    				String path = queryDataPath(resolver, uri);
			    				if (path != null) {
			    					uri = Uri.parse(path);
			    				} else {
			    					uri = null;
			    				}
			    			}
				
							//verifying if the file exists and is supported
			    			if (uri != null){
			    				
			    				// Tries the decoded path first and falls back to the raw URI
			    				// string when that path names no regular file.
			    				File scannedFile = new File(uri.getPath());
			    				
			    				if (!scannedFile.isFile()) {
			    					scannedFile = new File(uri.toString());
			    				}
			    				
			    				if (scannedFile.isFile() && FileUtils.isSupportedFile(scannedFile.getPath()) ){
			    					Logger.info(TAG, "stuff is ok and is a file " + scannedFile.getPath());
			    					// Rewraps the file with Uri.fromFile and resolves it through
			    					// defineUriByContent, whose result is appended even when null.
			    					printUris.add(defineUriByContent(Uri.fromFile(scannedFile), triggerIntent.getType()));
			    				}
			    			}
		        		}
		        	}
	        	}
	
	            // An empty list or a null first entry stores a null DATA_ARRAY; only the first
	            // entry is checked.
	            if(printUris.isEmpty() || printUris.get(0) == null){
	            	normalizeIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", null);
	            } else {
	            	normalizeIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", printUris);
	            	// The trigger's declared type wins; otherwise the type is inferred from the
	            	// first URI's FileType and stays null if none resolves.
	            	if (triggerIntent.getType() != null) {
	            		normalizeIntent.setType(triggerIntent.getType());
	            		Logger.info(TAG, "type as sent by intent " + triggerIntent.getType());
	            	} else {
	            		FileType fileType = FileType.fromUri(printUris.get(0));
	            		if (fileType != null){
	            			triggerType = fileType.getMimeType();
	            		}
	            		normalizeIntent.setType(triggerType);
	            	}
	            	
	            	Logger.info(TAG, "now the type is " + normalizeIntent.getType());
	            }
	            
	            normalizeIntent.setAction(triggerAction);
	        } else if (isViewIntent){
	        	handleSingleDataAndStream(triggerIntent, normalizeIntent);
	        } else {
	        	// Unknown actions keep only the copied extras and the trigger's type, with no data
	        	// and an explicitly null DATA_ARRAY.
	        	normalizeIntent.setData(null);
	        	normalizeIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", null);
	            normalizeIntent.setType(triggerIntent.getType());
	        }
	            
	        //in all cases - set action as print
	        IntentUtils.setPackage(normalizeIntent);
	        // Applied after every branch, so it replaces whatever action a branch set.
	        normalizeIntent.setAction("org.ralvino.intent.action.PRINT");
	        
	        if (Logger.isDebugEnabled()) {
	        	String file = "none";
	        	if (normalizeIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY") != null && normalizeIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY").size()>0) {
	            	file = "" + normalizeIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY").get(0);
	        	}
	        	String log = "leaving normalizeIntent" + '\n' + " " + file + '\n' + "Action after normalizing must be ACTION_PRINT: " + normalizeIntent.getAction();
	            Logger.info(TAG, log);
	        }
        }
        
        return normalizeIntent;

    }

    /**
     * Returns a printable URI for the given uri. A supported local file URI is returned as is (null when it is not
     * supported). A content URI is copied into a local print file, whose URI is returned.
     *
     * @param context
     * @param uri
     * @param type supposed uri's mime type.
     * @return a Uri
     * @throws ImageException
     */
    
    static Uri toPrintableUri(Context context, Uri uri, String type) throws ServiceException, ImageException {

    	Logger.info(TAG, "toPrintableUri");
    	if (uri == null) {
            throw new ImageException("Provided URI cannot be null.");
        }
    	
        // If it is already a file, then just return it when supported.
        if (isFileUri(uri)) {
        	File uriFile = new File(uri.getPath());
        	if(uriFile.exists()) {
	        	Logger.info(TAG, "uri is a file returned : " + uri);
	        	
	        	if(!FileUtils.isSupportedFile(uri.getPath())) {
	        		uri = null;
	        	}
	        	
	        	
        	} else {
        		throw new ImageException("File does not exist");
        	}
        } else if (isContentUri(uri)) {
        	String mimeType = null;
        	
        	Logger.info(TAG, "Uri is content ; will try to convert to file :" + uri);
            // otherwise we need to convert the content into a file
            try {
            	// The mime is taken first from the FileType of the URI itself (its toString form),
            	// then from getContentMimeType, then from the caller's type; createPrintFile
            	// resolves the type again with this value as its hint.
            	if (FileType.fromUri(uri) != null){
            		mimeType = FileType.fromUri(uri).toString();
            	}
            	
            	if (mimeType == null) { 
	            	if(getContentMimeType(context, uri, type) != null) {
	            		mimeType = getContentMimeType(context, uri, type).getMimeType();
	            		
	            	} 
	            	
	            	if (mimeType == null) {
	            		mimeType = type;   
	            	}
	        	}
            	
				Logger.info(TAG, " type from MimeType.fromUri is :" + type + " the look by file type reveals that the type is " + mimeType);
                uri = createPrintFile(context, uri, mimeType);

                Logger.info(TAG, "uri was succesfully converted : " + uri);
                
            } catch (ImageException | ServiceException e) {
            	Logger.warning(TAG, "at toPrintableUri:", e);
				throw e;
            } catch (Exception e) {
            	Logger.warning(TAG, "at toPrintableUri:", e);
                throw new ImageException("Unexpected error converting content URI to file.", e);
            }
        } else {
            // Any scheme other than file and content, http included, is rejected here;
            // defineUriByContent copies http URIs through createPrintFile directly.
            throw new ImageException("Provided URI is neither of 'content' or 'file' schemes: " + uri);
        }
        return uri;
    }

    /**
     * Resolves the given uri to a local file uri, copying content or http(s) data into a print file when needed.
     */
	static Uri defineUriByContent(Uri uri, String contentType) throws ServiceException {

    	Uri definedUri = null;
    	
    	Logger.info(TAG, "*** at defineUriByContent Uri properties: ***");
    	
    	// Yields null for a null URI, a URI without a scheme, an unmatched scheme or a failed
    	// resolution; ImageException is logged and swallowed, while ServiceException propagates.
    	if (uri == null || uri.getScheme() == null){
    		Logger.info(TAG, "Null uri or uri Scheme");
    	} else {
    		if (Logger.isDebugEnabled()) {
	    		StringBuilder builder = new StringBuilder();
	
	            String encodedAuthority = uri.getEncodedAuthority();
	            if (encodedAuthority == null) {
	                encodedAuthority = "<null>";
	            }
	
	            builder.append("\n\turi=");
	            builder.append(uri);
	            builder.append("\n\turi.getPath() = " + uri.getPath());
	            builder.append("\n\turi.toString()= " + uri.toString());
	            builder.append("\n\turi.getScheme()= " + uri.getScheme());
	            builder.append("\n\turi.getEncodedAuthority=" + encodedAuthority);
	            
	            Logger.info(TAG,builder.toString());
            }
            
            String scheme = uri.getScheme();
			if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {

                Uri scannedUri = null;

                // A data path means the file already exists locally, so it is used directly
                // instead of copied; queryDataPath returns null when the query fails or has no
                // row.
                if (queryDataPath(EprintApplication.getAppContext().getContentResolver(),uri) != null){
                	scannedUri = Uri.parse(queryDataPath(EprintApplication.getAppContext().getContentResolver(),uri));
                }

                if (scannedUri != null && FileUtils.isValidFile(scannedUri.toString())) {
                    if (FileUtils.isValidFile(scannedUri.toString())) {
                    	definedUri = Uri.fromFile(new File(scannedUri.toString()));
                    }
                } else {
                	 
                	       // Otherwise the content is copied into the external cache, with
                	       // contentType serving as the mime hint.
                	       try {
                           definedUri = toPrintableUri(EprintApplication
                                   .getAppContext(), uri, contentType);
                           Logger.info(TAG, "at defineUri " + definedUri);
                               if (definedUri == null) {
                                   definedUri = null;
                               }
                           }catch (ImageException e) {
                           	Logger.warning(TAG, e.getMessage());
                           }
                	}
			} else if(scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
                // Accepted if either the full URI string or the decoded path passes
                // FileUtils.isValidFile; the path form is rebuilt with Uri.fromFile.
                if (uri.isHierarchical()) {
                    if (FileUtils.isValidFile(uri.toString())) {
                        definedUri = Uri.parse(uri.toString());
                    } else if (FileUtils.isValidFile(uri.getPath())) {
                        definedUri = Uri.fromFile(new File(uri.getPath()));
                    }
                }    
			} else if (isHttpUri(uri)) {
                try {
                    definedUri = createPrintFile(EprintApplication
                            .getAppContext(), uri, contentType);

                    Logger.info(TAG, "uri was succesfully converted : " + definedUri);
                    
                }catch (ImageException e) {
                	Logger.warning(TAG, "Error while getting uri from file download " + e.getMessage());
                }
            }
    	}
    	
		return definedUri;
	}

	/**
	 * The type comes from the URI's FileType, then from the extension of fileName, else "unknown";
	 * RENDER is always false.
	 */
	public static Bundle buildFileMetadata(Uri fileUri, int totalPages, String fileName) {
    	
    	String fileType = "unknown";
    	
    	Bundle metadata = new Bundle();
        // The name is the URI's last path segment, not fileName, which only feeds the type
        // fallback.
        metadata.putString("com.hpeprint.intent.extra.FILE_METADATA_NAME", fileUri.getLastPathSegment());
        // File.length returns 0 for a missing file, so an absent file reports size 0.
        metadata.putLong("com.hpeprint.intent.extra.FILE_METADATA_SIZE", (new File(fileUri.getPath()) != null? new File(fileUri.getPath()).length():0));
        if (FileType.fromUri(fileUri)!= null){
        	fileType = FileType.fromUri(fileUri).toString();
        } else {
        	FileType aux = FileType.fromExtension(FileUtils.getExtension(fileName));
        	
        	if (aux!=null){
        		fileType = aux.toString();
        	}
        }
        
        metadata.putString("com.hpeprint.intent.extra.FILE_METADATA_TYPE", fileType);
        metadata.putInt("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES", totalPages);
        metadata.putBoolean("com.hpeprint.intent.extra.FILE_METADATA_RENDER", false);
        
        return metadata;
    }
	 
    /**
     * Buckets a byte count by decimal megabytes with integer division: 7,500,000 becomes 7 and
     * gives "5-10", 999,999 becomes 0 and gives "1", and 25,000,000 or more gives "25"; a negative
     * size also gives "1".
     */
    public static String sizeToRange(long size) {

    	String sizeInByte = "1";
    	size = size / 1000000;

    	if (size < 1){
    		sizeInByte = "1";
    	} else if (size >= 1 && size < 5) {
    		sizeInByte = "1-5";
    	} else if (size >= 5 && size < 10) {
    		sizeInByte = "5-10";
    	} else if (size >= 10 && size < 25) {
    		sizeInByte = "10-25";
		} else {
			sizeInByte = "25";
		}
    	
		return sizeInByte;
	}
    
    /**
     * Decodes only the image header (inJustDecodeBounds), so no pixels are allocated; returns null
     * when the stream cannot be opened or the data is not a decodable image.
     */
    static String decodeImageMime(Context context, Uri uri) {
        Logger.info(TAG, "at decodeImageMime");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(stream, null, options);
        } catch (FileNotFoundException e) {
            Logger.warning(TAG, "Error decoding image mime type.", e);
        }

        String mime = options.outMimeType;
        Logger.info(TAG, "method got the follow for mime " + mime);
        return mime;
    }
    
    
    /**
     * Always returns a non-null list: the intent's data URI alone if present, otherwise the
     * DATA_ARRAY entries, otherwise an empty list.
     */
    @Deprecated
    public static ArrayList<Uri> getUrisFromIntent(Intent intent) {
    	ArrayList<Uri> uris = new ArrayList<Uri>();
        if (intent.getData() != null) {
            uris.add(intent.getData());
        } else {
        	ArrayList<Uri> storedUris = intent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        	if (storedUris != null) {
        		uris.addAll(storedUris);
        	}
        }

		return uris;
    }

	/**
	 * Uses each PrintFile's working file via getFileUris, unlike getJobFileUris, which uses the
	 * original files.
	 */
	public static ArrayList<Uri> getJobPrintUris(JobDetails jobDetails) {

		return getFileUris(jobDetails.getPrintableList());
		
	}

	/**
	 * Filters the same way as the print-action branch of normalizeIntent, but uses the
	 * application's content resolver and an empty type hint; a null entry in uris stops the loop.
	 */
	public static ArrayList<Uri> toFileUris(ArrayList<Uri> uris){


		ArrayList<Uri> printUris = new ArrayList<Uri>();

		if (uris != null) {
			for (Uri uri : uris) {

				if (uri == null) {
					Logger.info(TAG, "uri is null - this shouldn't happen !");
					break;
				} else {

					Logger.info(TAG, "uri scheme " + uri.getScheme());
					// verifying if the uri is a content and converting it to
					// file
					// uri
					if (uri.getScheme() != null
							&& uri.getScheme()
									.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
						String path = queryDataPath(
								EprintApplication.getAppContext()
								.getContentResolver(), uri);
						if (path != null) {
							uri = Uri.parse(path);
						} else {
							uri = null;
						}
					}

					// verifying if the file exists and is supported
					if (uri != null) {

						File scannedFile = new File(uri.getPath());

						if (!scannedFile.isFile()) {
							scannedFile = new File(uri.toString());
						}

						if (scannedFile.isFile()
								&& FileUtils.isSupportedFile(scannedFile
										.getPath())) {
							Logger.info(TAG, "stuff is ok and is a file " + scannedFile.getPath());
							try {
								// Here a failure from defineUriByContent is logged and that file
								// skipped, whereas normalizeIntent lets ServiceException
								// propagate.
								printUris.add(defineUriByContent(
										Uri.fromFile(scannedFile), ""));
							} catch (Exception e) {
								Logger.warning(TAG, "Exception: ", e);
							}
						}
					}
				}
			}
		}

		return printUris;
	}
    
    /**
     * Rendered files contribute their original file and unrendered ones their working file,
     * keeping the list order.
     */
    public static ArrayList<Uri> getPrintableFileUris(List<PrintFile> printableList) {
    	
    	ArrayList<Uri> printableFileUris = new ArrayList<Uri>();
    	
    	for(PrintFile printFile: printableList) {
    		if( printFile.isRendered() ) {
    			printableFileUris.add(Uri.fromFile(printFile.getOriginalFile()));
    		} else {
    			printableFileUris.add(Uri.fromFile(printFile.getFile()));
    		}
    	}
    	return printableFileUris;
    }

	/**
	 * Fills normalizeIntent from a single URI, taken from getData or else from EXTRA_STREAM; the
	 * resolved file URI is kept only if FileUtils.isSupportedFile accepts its path.
	 */
	static void handleSingleDataAndStream(Intent triggerIntent,
			Intent normalizeIntent) throws ServiceException {
		
		Logger.info(TAG, "handleSingleDataAndStream ");
    	
    	Uri uri = null;
    	
    	ArrayList<Uri> uris = new ArrayList<Uri>();
    	
    	if (triggerIntent.getData() != null) {
    		uri = triggerIntent.getData();
    		Logger.info(TAG, "getData " + triggerIntent.getDataString());
    	} else if ((uri = triggerIntent.getParcelableExtra(Intent.EXTRA_STREAM)) != null) {
    		Logger.info(TAG, "uri is EXTRA_STREAM " + uri);    		 		
    	}
    	
    	// Called even when no URI was found; defineUriByContent returns null for null input, which
    	// leaves uris empty.
    	uri = defineUriByContent(uri, triggerIntent.getType());
    	Logger.info(TAG, "defined uri is " + uri);
    	if (uri!= null && FileUtils.isSupportedFile(uri.getPath())){
    		uris.add(uri);
    	}

        // With no declared type, the file's FileType mime is set here, and the block at the end
        // may replace it.
        if (triggerIntent.getType() == null) {
            if (!uris.isEmpty()){
                normalizeIntent.setType(FileType.fromUri(uri).getMimeType()); // This must be the actual file MIME
            }
        }
        
        IntentUtils.setPackage(normalizeIntent);
    	normalizeIntent.setAction("org.ralvino.intent.action.PRINT");
    	
    	Logger.info(TAG, "type using trigger intent " + triggerIntent.getType());
    	
    	// Final type: the FileType of the resolved file's extension wins, else the trigger's type;
    	// with no usable URI, DATA_ARRAY is null and the trigger's type is used.
    	if(uris.isEmpty() || uris.get(0) == null){
    		normalizeIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", null);
    		normalizeIntent.setType(triggerIntent.getType());
        } else {
        	normalizeIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uris);

        	if (uri != null) {
        		if (FileType.fromExtension(FileUtils.getExtension(uri.getLastPathSegment())) != null) {
        			Logger.info(TAG, "type using the defined uri " + FileType.fromExtension(FileUtils.getExtension(uri.getLastPathSegment())));
        			normalizeIntent.setType(FileType.fromExtension(FileUtils.getExtension(uri.getLastPathSegment())).getMimeType());
        		} else {
        			normalizeIntent.setType(triggerIntent.getType());
        		}
        	} else {
        			normalizeIntent.setType(triggerIntent.getType());
        	}
        }
	}
	
	/**
	 * Sets the name on the first Bundle of FILE_METADATA_ARRAY; a null or empty name, or a missing
	 * key, leaves extras untouched.
	 */
	public static void setFileMetadataName(Bundle extras, String name) {
		if ( (name != null) && !name.isEmpty() && extras.containsKey("com.hpeprint.intent.extra.FILE_METADATA_ARRAY") ) {
			ArrayList<Bundle> metadataList = extras.getParcelableArrayList("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
			Bundle metadata = metadataList.get(0);
			metadata.putString("com.hpeprint.intent.extra.FILE_METADATA_NAME", name);
		}
	}
	
	/**
	 * Only images count as printable: file URIs are checked via FileType.fromUri and MediaStore
	 * URIs via the provider's MIME_TYPE column; any exception while checking yields false.
	 */
	public static boolean isPrintableUri(ContentResolver contentResolver, Uri uri){

		boolean isPrintable = false;

		try {

			if (isFileUri(uri)){
				isPrintable = FileType.fromUri(uri).isImage();
			} else if (isMediaUri(uri)) {
				String mime = queryMimeType(contentResolver, uri);

				if (mime != null) {
					FileType type = FileType.fromMimeType(mime);

					if (type != null && type.isImage()) {
						isPrintable = true;
					}
				} 
			}
		} catch (Exception e) {
			Logger.info(TAG, "Exception caught", e);
		}

        return isPrintable;
	}

	public static boolean isFileUri(Uri uri) {
		return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

	/**
	 * Never returns null: it accepts the first type FileType recognises from the provider's type,
	 * then providedMimeType, then the decoded image header, and otherwise falls back to
	 * FileType.PDF.
	 */
	static FileType getContentMimeType(Context context, Uri uri, String providedMimeType) {
        FileType mimeType = null;

        // First, check if the content provider has informed us
        Logger.info(TAG, "at getContentMimeType ");
        String contentRe = context.getContentResolver().getType(uri);
        if (!TextUtils.isEmpty(contentRe)) {
            Logger.info(TAG, "content provided informed type: " + contentRe);


            mimeType = FileType.fromMimeType(contentRe);

            // A mismatch is only logged; the provider's type still takes precedence.
            if(!contentRe.equals(providedMimeType)) {
            	Logger.error(TAG, "Provider type (" + contentRe + ") != intent type ("+providedMimeType+").");
            }

            if (!FileType.isUnknownType(mimeType)) {
                Logger.info(TAG, "Content provider informed a type and it is supported: " + mimeType);
                return mimeType;
            }
        }
        // Reached both when the provider's type was empty and when it was unrecognised.
        Logger.info(TAG, "Content provider informed an invalid type: " + contentRe);

        // Second, check if the original intent informed us
        if (!TextUtils.isEmpty(providedMimeType)) {
        	mimeType = FileType.fromMimeType(providedMimeType);
            if (!FileType.isUnknownType(mimeType)) {
                Logger.info(TAG, "Found a valid type in the original intent: " + mimeType);
                return mimeType;
            }
        }
        Logger.info(TAG, "Original intent also informed an invalid type: " + providedMimeType);

        // Finally, inspect the stream and try to decode it to see if it is a image
        String decodeType = decodeImageMime(context, uri);
        if (!TextUtils.isEmpty(decodeType)) {
        	mimeType = FileType.fromMimeType(decodeType);
            if (!FileType.isUnknownType(mimeType)){
                Logger.info(TAG, "Found a valid type decoding the bitmap: " + mimeType);
                return mimeType;
            }
        }

        // If all the above failed, assume it is some type of PDF file.
        Logger.warning(TAG, "Could not resolve mime after inspecting the content provider, " +
                        "the original intent, and the data stream: " +
                        contentRe + ", " + providedMimeType + ", " + decodeType);

        Logger.verbose(TAG, "Consider it a PDF file and go on.");
        return FileType.PDF;
    }

    /**
     * Returns the MIME_TYPE column of the first row, or null when the cursor has no rows.
     */
    protected static String queryMimeType(ContentResolver resolver, Uri uri) {

		String mime = null;
    	
    	Cursor cursor = resolver.query(uri, new String[] {
                MediaStore.Images.Media.MIME_TYPE
        }, null, null, null);


    	if (cursor.moveToFirst()) {
    		
    		mime = cursor.getString(0);
    	} 
    	cursor.close();
    	
		return mime;
	}

	/**
	 * Uses only the original files, whatever their render state.
	 */
	public static ArrayList<Uri> getJobFileUris(JobDetails jobDetails) {

		ArrayList<Uri> fileUris  = new ArrayList<Uri>();
		
		for(PrintFile printFile: jobDetails.getPrintableList()) {
			fileUris.add(Uri.fromFile(printFile.getOriginalFile()));
		}
		
		return fileUris;
	}
	
	public static ArrayList<Uri> getFileUris(List<PrintFile> printableList) {
    	
    	ArrayList<Uri> printableFileUris = new ArrayList<Uri>();
    	
    	for(PrintFile printFile: printableList) {
    			printableFileUris.add(Uri.fromFile(printFile.getFile()));

    	}
    	return printableFileUris;
    }

	/**
	 * True only for content URIs whose authority is exactly MediaStore.AUTHORITY.
	 */
	public static boolean isMediaUri(Uri uri) {
		return isContentUri(uri) && MediaStore.AUTHORITY.equals(uri.getAuthority());
	}

	/**
	 * Copies inputUri into the external cache and returns the new file's URI; returns null when
	 * FileUtils.copyUriToFile reports failure, and throws ImageException when no external cache
	 * path exists.
	 */
	static Uri createPrintFile(Context context, Uri inputUri, String mimeType) throws ServiceException, ImageException {
		
		Uri outputUri = null;
        if (FileUtils.getExternalCacheDirPath() == null) {
            throw new ImageException("Unable create print file: sdcard not mounted.");
        }
        FileType type = getContentMimeType(context, inputUri, mimeType);

        File cacheDir = new File(FileUtils.getExternalCacheDirPath());
        // The name is "attachment-" plus the current time in milliseconds, with the default
        // extension of the resolved type, so the PDF fallback gets the PDF extension.
        String filename = FileUtils.appendExtension("attachment-"+System.currentTimeMillis(), type.getDefaultExtension());
        File outputFile = new File(cacheDir, filename);

        Logger.info(TAG, "Generating content into " + outputFile);
        
        if (FileUtils.copyUriToFile(context, inputUri, outputFile)) {
    		outputUri = Uri.fromFile(outputFile);
    	}

        
        return outputUri;
    }
	
	/**
	 * Reads the MediaStore DATA column of the first row; returns null when the provider gives no
	 * cursor, no rows or throws, and always closes the cursor.
	 */
	public static String queryDataPath(ContentResolver resolver, Uri uri) {
	    String path = null;
	    String[] proj = new String[] {MediaStore.Images.Media.DATA};
	    Cursor cursor = null;

	    try {
	        cursor = resolver.query(uri, proj, null, null, null);
	        if (cursor != null && cursor.moveToFirst()) {
	            path = cursor.getString(0);
	        }
	    } catch (Exception e) {
	        // Provider errors are logged and yield no path.
	        Logger.error(TAG, "Unexpected error querying the image path: " + uri, e);
	        path = null;
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }

	    return path;
	}

	public static boolean isContentUri(Uri uri) {
		return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
	}
	
	public static String getFileType(Uri uri) throws ImageException{
		return FileUtils.getExtension(getFileName(uri));
	}
	
	/**
	 * Only file URIs are accepted; the name is the last path segment, and getFileType takes its
	 * extension.
	 */
	public static String getFileName(Uri uri)throws ImageException{
		String fileName = null;
		if (uri == null || !isFileUri(uri)) {
            throw new ImageException("Uri " + uri + " is not a file Uri");
        }
		fileName = uri.getLastPathSegment();
		return fileName;
	}
	
	/**
	 * Lowercasing with Locale.US makes the scheme check case-insensitive, so "HTTP" and "Https"
	 * both match.
	 */
	public static boolean isHttpUri(Uri uri) {
		return uri != null && uri.getScheme() != null &&
			(uri.getScheme().toLowerCase(Locale.US).equals(SCHEME_HTTP) ||
			uri.getScheme().toLowerCase(Locale.US).equals(SCHEME_HTTPS));
	}

	/**
	 * Uses find rather than matches, so a URL embedded in a longer string counts; extractUrl
	 * parses that first match into a Uri, or returns null.
	 */
	public static boolean containsUrl(Uri uri) {
		return (uri != null && uri.toString() != null) &&
				((Pattern.compile(URL_REGEX)).matcher(uri.toString())).find();
	}
	
	public static Uri extractUrl(Uri uri) {
		if (uri != null && uri.toString() != null) {
			Matcher m = (Pattern.compile(URL_REGEX)).matcher(uri.toString());
			if ( m.find() )
				return Uri.parse(m.group());
		}

		return null;
	}

	/**
	 * The type here is the bare file extension, whereas buildRenderedMetadata stores FileType's
	 * string and sets RENDER to true.
	 */
	public static Bundle buildDocumentMetadata(Uri fileUri) {
    	Bundle metadata = new Bundle();
        metadata.putString("com.hpeprint.intent.extra.FILE_METADATA_NAME", fileUri.getLastPathSegment());
        metadata.putLong("com.hpeprint.intent.extra.FILE_METADATA_SIZE", (new File(fileUri.getPath()) != null? new File(fileUri.getPath()).length():0));
        metadata.putString("com.hpeprint.intent.extra.FILE_METADATA_TYPE", FileUtils.getExtension(fileUri.getLastPathSegment()));
        return metadata;
    }

	public static Bundle buildRenderedMetadata(Uri fileUri) {
		Bundle metadata = new Bundle();
        metadata.putString("com.hpeprint.intent.extra.FILE_METADATA_NAME", fileUri.getLastPathSegment());
        metadata.putLong("com.hpeprint.intent.extra.FILE_METADATA_SIZE", (new File(fileUri.getPath()) != null? new File(fileUri.getPath()).length():0));
        metadata.putString("com.hpeprint.intent.extra.FILE_METADATA_TYPE", (FileType.fromUri(fileUri) != null ? FileType.fromUri(fileUri).toString() : "unknown") );
        metadata.putBoolean("com.hpeprint.intent.extra.FILE_METADATA_RENDER", true);
        return metadata;
	}
}
