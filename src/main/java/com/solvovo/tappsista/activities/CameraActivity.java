package com.solvovo.tappsista.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.Md5Hasher;
import com.solvovo.tappsista.utils.S3UploadTask;
import com.solvovo.tappsista.utils.ServerResultReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Takes a profile photo (front camera when present, cropped to a square) or a document photo
 * (default camera). It saves the photo locally, uploads it to an S3 bucket and then notifies the
 * backend.
 */
@SuppressLint("NewApi")
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, ServerResultReceiver.ResultListener
{
	public static final String FROM_REGISTER_KEY = "Key_From_Register_Activity";
	public static final String FROM_EDIT_KEY = "Key_From_Edit_Activity";
	
	public static final String IS_DOCUMENTS_BUCKET_KEY = "Key_Is_Documents_Bucket";
	
	/**
	 * These static fields are shared by every instance and outlive it. onCreate resets most of
	 * them.
	 */
	private static int uploadAttempts;
	private static String lastImagePath;
	private static boolean fromEditActivity = false;
	
	private static boolean isDocumentsBucket = false;
	private static DocumentInfo registerDocument = null;
	private static AppPreferences appPreferences = null;
	
	protected static final int REQUEST_PICK_IMAGE = 1;

	private ServerResultReceiver resultReceiver;
	
	private Camera camera;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private ImageButton takePictureButton;
	private ImageButton acceptButton;
	private ImageButton cancelButton;
	private TextView titleView;
	private ImageView previewImage;
	private TransferUtility transferUtility;
	/*
	 * Variable interna, que donde se almacenara el cameraId antes de abrir la camara.
	 * Como tambien esta es la cara trasera (por defecto siempre), la delantera es 1.
	 */
	private int cameraId = 0;
	private String driverId;
	
	
	public static final String KEY_INDEX_FILE = "CameraActivity.KeyIndexFile";
	
	private static final String TAG = "CameraActivity";
	
	//Valor seteado en las versiones de API donde se maneja camara frontal
	private static final int FRONT_FACING_CAMERA = 1;
	
	private static final int UPLOAD_SUCCESS_STATUS = 1;
	private static final int UPLOAD_ERROR_STATUS = 2;
	/**
	 * On a 500 reply the backend notice is resent while uploadAttempts is at most this value.
	 * Starting at 1, that allows 5 retries, or 6 requests in total.
	 */
	private static final int MAX_UPLOAD_ATTEMPTS = 5;

	private static final int PROFILE_IMAGE_SIZE = 640;
	private static final int DOCUMENT_IMAGE_WIDTH = 800;
	private static final int DOCUMENT_IMAGE_HEIGHT = 600;
	
	/**
	 * Index of the current document in the stored register list. It is returned to the caller and
	 * is -1 for the profile photo.
	 */
	private static int selectedDocumentIndex = -1;
	
	/*
	 * Para almacenar los bytes resultantes de la imagen tomada por la camara.
	 */
	private byte[] imageBytes = null;
	private ProgressDialog progressDialog;
	
	public static String uploadKeyPrefix;
	public static String uploadBucket;
	
	/*
	 * Para almacenar si la imagen se roto.
	 */
	public static boolean isRotated;
	public static int rotationDegrees;
	
	public static boolean isActive;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        if (resultReceiver == null) {
			resultReceiver = new ServerResultReceiver(new Handler());
		}
		resultReceiver.setListener(this);
		
		// The starting intent must carry extras, or getExtras() returns null and this line throws.
		fromEditActivity = getIntent().getExtras().getBoolean(FROM_EDIT_KEY);
		
		isDocumentsBucket = getIntent().getExtras().getBoolean(IS_DOCUMENTS_BUCKET_KEY);
		
        //Resetear los valores dependientes de camara
		isRotated = false;
		
		//empieza en el primer intento.
		uploadAttempts = 1;
		
		isActive = true;
		
		/* SharePreferences para conocer el id del motorista
		 * y setearlo como keyname. Para mayor informacion mirar en UploadRequestTask.
		 */
		appPreferences = new AppPreferences(getApplicationContext());
		driverId = appPreferences.getId();
		
		titleView = (TextView)findViewById(R.id.CameraActivity_TextView_Title_File);
		previewImage = (ImageView)findViewById(R.id.imageView_preview);
		
		if (isDocumentsBucket) 
		{
			registerDocument = (DocumentInfo)getIntent().getSerializableExtra("register.RegisterDocument");
			uploadBucket = appPreferences.getDocumentsBucketName();
			// Document keys become the document number plus "-" plus the MD5 of the driver id.
			// Profile keys are "driver_profile_" plus the raw id.
			uploadKeyPrefix = registerDocument.getDocumentNumber() + "-";
			
			List<DocumentInfo> documentList = appPreferences.getRegisterDocuments();
			if (documentList != null) 
			{
				for (int i = 0; i < documentList.size(); i++) 
				{
					if (documentList.get(i).getDocumentNumber().equals(registerDocument.getDocumentNumber())) 
					{
						selectedDocumentIndex = i;
						// Setting i to the size ends the loop at the first matching document
						// number.
						i = documentList.size();
					}
				}
			}
			
			titleView.setText(getString(R.string.profile_photo_title_prefix)+ " " + registerDocument.getDocumentType());
			previewImage.setImageDrawable(null);
		}
		else
		{
			//Necesito el bucket aws en el que se guardara la foto del perfil
			uploadBucket = appPreferences.getBucketName();
			uploadKeyPrefix = "driver_profile_";
			selectedDocumentIndex = -1;
			titleView.setText(getString(R.string.profile_photo_title));
		}
		
		// Initialize the Amazon Cognito credentials provider
		CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
				this, 
		        "us-east-1:00000000-0000-0000-0000-000000000000", // Identity Pool ID
		        Regions.US_EAST_1 // Region
		);
		
		AmazonS3Client s3client = new AmazonS3Client(credentialsProvider);
		// The SDK's transfers check the network through this handler, which must exist first.
		TransferNetworkLossHandler.getInstance(getApplicationContext());
		transferUtility = new TransferUtility(s3client, this);
		
        takePictureButton = (ImageButton) findViewById(R.id.button_take_picture);
		takePictureButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // The buttons switch to accept/cancel before the camera check, so they change even
                // when no picture is taken.
                acceptButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                takePictureButton.setVisibility(View.GONE);

                //get the Camera instance 
            	if ( hasCamera() ) 
            	{
            		try 
            		{
            			// The dialog is dismissed in PictureTakenCallback, or in the catch below
            			// if takePicture throws.
            			showProgressDialog(R.string.progress_dialog_loading);
            			
            			//take a picture
            			camera.takePicture(null, null, new PictureTakenCallback());
            		} 
            		catch (Exception e) 
            		{
            			Log.e(TAG, e.toString());
            			
            			dismissProgressDialog();
            		}
            	} 
            	else 
            	{
            		Log.e(TAG, "NO CAMERA");
            	}
            }
        });
		
        acceptButton = (ImageButton) findViewById(R.id.button_accept_photo);
		acceptButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	/*
            	 * Aqui es donde se debe llamar a un metodo que tenga la responsabilidad de subir la imagen al servicio restFUL
            	 */
            	
            	boolean savedExternal = false;
            	
            	// createImageFile already falls back to the app files directory when DCIM is not
            	// writable. The block below retries there if writing fails.
            	File takenImage = createImageFile(CameraActivity.this);
            	if (takenImage != null) 
            	{
            		// save byte[] to a jpg file at exactly where you want to store
            		FileOutputStream outStream;
					try 
					{
						outStream = new FileOutputStream(takenImage);
						// imageBytes is set by PictureTakenCallback. If it is still null the write
						// throws and the file counts as not saved.
						try
						{
							outStream.write(imageBytes);
						}
						finally
						{
							outStream.close();
						}
						savedExternal = true;
					}
					catch (Exception e) 
					{
					}
            	}
            	
            	boolean saved = savedExternal;

            	//Si hay problemas al guardar en la memoria externa, intenta guardar en la memoria interna
            	if (!savedExternal) 
            	{
            		takenImage = createInternalImageFile(CameraActivity.this);
            		boolean savedInternal = false;
            		try 
					{
						FileOutputStream outStream = new FileOutputStream(takenImage);
						try
						{
							outStream.write(imageBytes);
						}
						finally
						{
							outStream.close();
						}
						savedInternal = true;
					}
					catch (Exception e) 
					{
					}
            		
            		saved = savedInternal;
            	}
            	
            	if (!saved) 
            	{
            		showErrorDialog(R.string.error_while_saving_image);
            		previewImage.setVisibility(View.GONE);
            	}
            	else 
            	{
            		// On success the upload task goes on to notify the backend.
            		new UploadFileTask().execute(takenImage);
				}
            	
            	
            }
        });
        
        
        cancelButton = (ImageButton) findViewById(R.id.button_cancel_photo);
		cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Shows the live preview again so another shot can be taken.
            	surfaceView.setVisibility(View.VISIBLE);
            	
            	if (!isDocumentsBucket) 
            	{
            		previewImage.setImageResource(R.drawable.profile_photo);
            	}
            	else 
            	{
            		previewImage.setVisibility(View.GONE);
				}
            	
            	updateTitleForState(false);
                acceptButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                takePictureButton.setVisibility(View.VISIBLE);
            }
        });
		
		// This must run after the accept and cancel buttons are looked up, because it hides them.
		setupSurfaceView();
		
		// For the profile photo the preview stays hidden until the instruction dialog closes,
		// since closing it calls showPreview. Documents show the preview at once.
		if (!isDocumentsBucket) 
		{
			//Notificar al usuario con un mensaje gráfico y audible las instrucciones para la foto.
			showErrorDialog(R.string.photo_upload_instructions);
			MainActivity.speakWithSound(this, getString(R.string.photo_upload_instructions), false);
		}
		else 
		{
			showPreview();
		}
	}
	
	protected void setupSurfaceView()
	{
		/* Inicialmente no se verán los botones de aceptar o rechazar imagen */
		acceptButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
		
        surfaceView = (SurfaceView)findViewById(R.id.surfaceview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Required for camera preview on old API levels. Newer ones set the type automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The surface starts hidden. Making it visible creates it, and surfaceCreated then starts
		// the preview.
		surfaceView.setVisibility(View.GONE);
	}
	
	/*
	 * Metodo para abrir la camara del celular; la delantera para la foto de perfil.
	 */
	private void openCamera()
	{
		try 
        { 
        	// Documents use the default camera and leave cameraId at 0. The profile photo prefers
        	// the front camera from API 9 on.
        	if (isDocumentsBucket) 
        	{
				camera = Camera.open();
			}
        	else 
        	{
        		if(Build.VERSION.SDK_INT >= 9)
            	{
    				cameraId = findFrontCameraId();
    				camera = Camera.open(cameraId);
            	}
            	else
            	{
            		camera = Camera.open();
            	}
			}
    		
    		// If opening fails, the catch below leaves camera at its previous value, which is null
    		// after onPause.
    		adjustCameraOrientation(this);
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "cannot open camera");
        	
        }
        catch(NoClassDefFoundError ncdEx)
        {
        }
	}
	
	/*
	 * Funcion para corregir la orientacion de la imagen en dispositivos donde se vea mal.
	 */
	public void adjustCameraOrientation(Activity activity) 
	{
	    // Combines the sensor mount angle with the screen rotation to get the preview orientation.
	    android.hardware.Camera.CameraInfo info =new android.hardware.Camera.CameraInfo();
	    android.hardware.Camera.getCameraInfo(cameraId, info);

	    int degrees = 0;
	    switch (activity.getWindowManager().getDefaultDisplay()
	            .getRotation()) {
	        case Surface.ROTATION_0:
	            degrees = 0;
	            break;
	        case Surface.ROTATION_90:
	            degrees = 90;
	            break;
	        case Surface.ROTATION_180:
	            degrees = 180;
	            break;
	        case Surface.ROTATION_270:
	            degrees = 270;
	            break;
	    }

	    int result;
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        // The front sensor is mirrored, so the sum is inverted. For example, orientation 270
	        // at rotation 0 gives 270, then (360 - 270) % 360 = 90.
	        result = (info.orientation + degrees) % 360;
	        result = (360 - result) % 360;  
	    } else {
	        // Back camera example: orientation 90 at rotation 90 gives (90 - 90 + 360) % 360 = 0,
	        // so nothing changes.
	        result = (info.orientation - degrees + 360) % 360;
	    }
	    // Only a nonzero result sets isRotated. It stays true until the next onCreate, and
	    // rotationDegrees keeps the last nonzero angle.
	    if(result != 0)
	    {
	    	isRotated = true;
		    rotationDegrees = result;
		    camera.setDisplayOrientation(result);
	    }
	    
	}
	
	/*
	 * Metodo general para saber si el celular tiene camara o no.
	 */
	private boolean hasCamera() 
	{
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/** Busca el id de la camara frontal; devuelve 0 si no la hay. */
	@SuppressLint("NewApi")
	private int findFrontCameraId() 
	{
	    // Stays 0 when no camera reports facing front.
	    int cameraId = 0;
	    // Search for the front facing camera
	    int numberOfCameras = Camera.getNumberOfCameras();
	    
	    for (int i = 0; i < numberOfCameras; i++) 
	    {
	        CameraInfo info = new CameraInfo();
	        Camera.getCameraInfo(i, info);
	        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) 
	        {
	           cameraId = i;
	           break;
	        }
	    }
	    
		return cameraId;
	}
	
	/*
	 * Interface para el SurfaceHolder 
	 * Este permite interceptar los eventos de se cree, sea destruida, o cambie el Surface del SurfaceView
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// The Surface has been created, now tell the camera where to draw the preview
		try 
		{
			// If opening failed, camera is null. The exception is logged and no preview shows.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// Make sure to stop the preview before restarting it.
		
		if (surfaceHolder.getSurface() == null)
		{
			// preview surface does not exist
			return;
		}
		
		// stop preview before making changes
		try 
		{
			camera.stopPreview();
		}
		catch (Exception e)
		{
			// ignore: tried to stop a non-existent preview
		}

		// start preview again
		try 
		{
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}
	
	/*
	 * Herramienta para cambiar los titulos a encabezar la seccion o la pre-vision.
	 */
	private void updateTitleForState(boolean bitmapState)
	{
		// true shows the final-image title after a shot. false restores the document-type or
		// profile title.
		if (bitmapState) 
		{
			titleView.setText(R.string.register_info_is_the_final_image);
		}
		else
		{
			if (isDocumentsBucket) 
			{
				titleView.setText(registerDocument.getDocumentType());
			}
			else 
			{
				titleView.setText(R.string.profile_photo_title);
			}
		}
	}

	/*
	 * Metodo creado para obtener la imagen de la galeria del celular
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) 
		{
			case REQUEST_PICK_IMAGE:
				// The picked URI is read only on RESULT_OK.
				if (resultCode == RESULT_OK) 
				{
					Uri uri = data.getData();
					
					/*
					 * Aqui es donde se debe llamar a un metodo que tenga la responsabilidad de subir la uri al servicio restFUL
					 */
					new UploadUriTask().execute(uri);
				}
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * Decodifica la imagen tomada; para la foto de perfil la recorta a un cuadrado
	 * y la rota si hace falta.
	 */
	public Bitmap decodePicture(byte[] bytes)
	{
		Bitmap bitmap = null;
		
		try
		{
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			/*
			 * Se recorta la imagen a un cuadrado centrado.
			 */
			if (!isDocumentsBucket) 
			{
				if (bitmap.getWidth() >= bitmap.getHeight()) 
				{
					// Centered square crop. For example, 1600x1200 gives an x offset of 800 - 600
					// = 200 and a 1200x1200 square.
					bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth()/2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
				} 
				else 
				{
					bitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight()/2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
				}
				try 
				{
					if (isRotated) 
					{
						// Rotation applies only to the profile photo; document photos keep the
						// sensor orientation. If rotateBitmap fails it returns null, and so does
						// this method.
						bitmap = rotateBitmap(bitmap);
					}
				} 
				catch (Exception e) 
				{
				}
			}
		}
		catch (Exception e)
		{
			// Any decode failure returns null, and callers must handle it.
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/*
	 * Rota el bitmap los grados de la camara; devuelve null si falla.
	 */
	private Bitmap rotateBitmap(Bitmap preRotationBitmap)
	{
		Bitmap result = null;
		
		try 
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotationDegrees);
			// filter=true smooths the rotated pixels.
			result = Bitmap.createBitmap(preRotationBitmap, 0, 0, preRotationBitmap.getWidth(), preRotationBitmap.getHeight(), matrix, true); 
		}
		catch (Exception e) 
		{
		}
		
		return result;
	}
	
	/*
	 * Hacer mas pequeña la imagen de perfil para subirla ligero.
	 * Reduciendo la resolucion de la imagen.
	 */
	public byte[] compressBitmap(Bitmap bitmap)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		
		if (isDocumentsBucket) 
		{
			// Scales to a fixed 800x600 whatever the source aspect ratio. Square profile photos go
			// to 640x640. Both are JPEG at quality 80.
			Bitmap.createScaledBitmap(bitmap, DOCUMENT_IMAGE_WIDTH, DOCUMENT_IMAGE_HEIGHT, false).compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
		}
		else 
		{
			Bitmap.createScaledBitmap(bitmap, PROFILE_IMAGE_SIZE, PROFILE_IMAGE_SIZE, false).compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
		}
		
		return byteArrayOutputStream.toByteArray();
	}
	
	private void showErrorDialog(int errorResourceId)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(errorResourceId);
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Both the button and the dismiss listener call showPreview. It acts only while
				// the surface is GONE, so the second call does nothing.
				showPreview();
			}
		});
		AlertDialog alert = alertDialog.create();
		alert.setOnDismissListener( new OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) {
				showPreview();
			}			
		} );
		alert.show();

		//Tamaño y color al texto del alerta
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(20);

		//Fondo al boton del alerta
		((Button) alert.findViewById(android.R.id.button3)).setBackgroundResource(R.drawable.green_button);
		((Button) alert.findViewById(android.R.id.button3)).setTypeface(null, Typeface.BOLD);
		((Button) alert.findViewById(android.R.id.button3)).setTextColor(Color.WHITE);
		((Button) alert.findViewById(android.R.id.button3)).setTextSize(25);
		
	}
	
	private void showPreview() 
	{
		if (surfaceView != null && surfaceView.getVisibility() == View.GONE) 
		{
			surfaceView.setVisibility(View.VISIBLE);
		}
	}
	
	public class PictureTakenCallback implements Camera.PictureCallback
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			try 
			{
				// OutOfMemoryError is caught separately because it is not an Exception. Either way
				// the progress dialog is dismissed.
				Bitmap bitmap = decodePicture(data);
				
				surfaceView.setVisibility(View.GONE);
				previewImage.setVisibility(View.VISIBLE);
				previewImage.setImageBitmap(bitmap);
				
				// The accept button writes these bytes to disk. If bitmap is null, this line
				// throws and only the dialog is dismissed.
				imageBytes = compressBitmap(bitmap);
				
				updateTitleForState(true);
				
				dismissProgressDialog();
			}
			catch (OutOfMemoryError e) 
			{
				Log.e(TAG, "OUT OF MEMORY");
				dismissProgressDialog();
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.toString());
				dismissProgressDialog();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// isActive is false whenever this activity is paused or destroyed.
		isActive = false;
		try 
		{
			resultReceiver.setListener(null);
		}
		catch (Exception e) 
		{
			
		}
		super.onDestroy();
	}
	
	@Override 
	protected void onResume() 
	{
		super.onResume();
		isActive = true;
		
		try 
		{
			resultReceiver.setListener(this);
		}
		catch (Exception e) 
		{
			
		}
		
		//get the Camera instance 
		if (hasCamera()) 
		{
			// The camera is reopened on every resume, since onPause releases it.
			openCamera();
		}
	}

	@Override 
	protected void onPause() 
	{
		super.onPause();
		isActive = false;
		try 
		{
			resultReceiver.setListener(null);
		}
		catch (Exception e) 
		{
			
		}
		
		// Releasing here frees the camera for other apps while this screen is in the background.
		if (camera != null) 
		{
			camera.release();
			camera = null;
		}
	}
	
	
	private void showProgressDialog(int resourceid)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(resourceid));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	private void dismissProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing()) 
		{
			progressDialog.dismiss();
		}
	}
	
	/*
	 * Metodo para la creacion del file agregado a la imagen capturada.
	 */
	private static File createImageFile(Context context)
	{
		// The millisecond timestamp names the file, as IMG_<millis>.jpg.
		String timeStamp = "" + (new Date()).getTime();
		
		File applicationCacheFile = null;
		
		if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).canWrite()) 
		{
			applicationCacheFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "IMG_" + timeStamp + ".jpg");
			// lastImagePath always points to the file created most recently. finishWithResult
			// stores or deletes that file.
			lastImagePath = applicationCacheFile.getAbsolutePath();
		}
		else 
		{
			applicationCacheFile = new File(context.getFilesDir(), "IMG_" + timeStamp  + ".jpg");
			lastImagePath = applicationCacheFile.getAbsolutePath();
		}
		return applicationCacheFile;
	}
	
	/*
	 * Metodo para la creacion del file interno agregado a la imagen capturada.
	 */
	private static File createInternalImageFile(Context context)
	{
		String timeStamp = "" + (new Date()).getTime();
		
		File applicationCacheFile = null;

		applicationCacheFile = new File(context.getFilesDir(), "IMG_" + timeStamp  + ".jpg");
		lastImagePath = applicationCacheFile.getAbsolutePath();

		return applicationCacheFile;
	}
	
	/**
	 * Deletes whichever image file was created last, and returns false if the deletion fails.
	 */
	private static boolean deleteLastImage()
	{
		File lastImage = new File(lastImagePath);
		return lastImage.delete();
	}
	
	/**
	 * Avisa al backend, mediante ServerController, que se subio la imagen del motorista.
	 */	

	protected void uploadImage()
	{
		try 
		{
			// Fields go to ServerController as "key:value" strings in out_data.
			String type = "1";
			ArrayList<String> postValues = new ArrayList<String>();
			postValues.add("driver_id:" + driverId);
			postValues.add("image_type:" + type);
			
			Intent imageUploadIntent = new Intent(this, ServerController.class);
			// The reply comes back through resultReceiver to onResult.
			imageUploadIntent.putExtra("receiver", resultReceiver);
            imageUploadIntent.putExtra("uri", "https://api.service.example/api/v3/driver-app/drivers/imageupload");
            imageUploadIntent.putExtra("http_verb", "POST");
            imageUploadIntent.putStringArrayListExtra("out_data", postValues);
            startService(imageUploadIntent);
		}
		catch (Exception e) {
		}
	}

	private class UploadRequestTask  extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			try 
			{
				// uploadImage only starts a service, so this task ends right away.
				uploadImage();
			}
			catch (Exception e)
			{
			}
			
			return null;
		}
	}
	
	private class UploadResult
	{
		String error = null;
		
		public String getError() {
			return error;
		}
		public void setError(String error) {
			this.error = error;
		}
	}

	private class UploadUriTask extends AsyncTask<Uri, Void, UploadResult>
	{
		@Override
		protected void onPreExecute()
		{
			showProgressDialog(R.string.uploading_image);
		}
		@Override
		protected UploadResult doInBackground(Uri... uris) 
		{
			UploadResult result = new UploadResult();
			
			try 
			{
				// Exactly one URI is expected; otherwise the result is null.
				if (uris != null && uris.length == 1) 
				{
					Uri imageUri = uris[0];
					
					Cursor returnCursor = null;
					String fileLength = null;
					
					ContentResolver cR = getContentResolver();
					/*
					 *	El objeto del Cursor tendrá solo la columna OpenableColumns.SIZE,
					 *	de esa forma se puede obtener el tamaño del contenido si su columna SIZE no es null 
					 */
					 returnCursor = cR.query(imageUri, new String[] { OpenableColumns.SIZE }, null, null, null);
					 // The cursor holds only the SIZE column. The content length is set on the
					 // metadata only when the provider reports it.
					 returnCursor.moveToFirst();
					
					int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
					if (!returnCursor.isNull(sizeIndex))
					{
						fileLength = returnCursor.getString(sizeIndex);
					}
					returnCursor.close();
					
					ObjectMetadata objectMetadata = new ObjectMetadata();
					objectMetadata.setContentType(cR.getType(imageUri));
					if (fileLength != null)
					{
						objectMetadata.setContentLength(Long.parseLong(fileLength));
					}
					
					String keyName = uploadKeyPrefix;
					
					if (isDocumentsBucket) 
					{
						keyName += Md5Hasher.md5(driverId);
					}
					else 
					{
						keyName += driverId;
					}
					
					// A content URI has no file path, so the picked image is first copied to a local file.
					File imageFile = createInternalImageFile(CameraActivity.this);
					InputStream in = cR.openInputStream(imageUri);
					FileOutputStream out = new FileOutputStream(imageFile);
					try
					{
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1; )
						{
							out.write(buffer, 0, n);
						}
					}
					finally
					{
						in.close();
						out.close();
					}
					transferUtility.upload(uploadBucket, keyName, imageFile, objectMetadata);
					
				}
				else
				{
					result = null;
				}
			}
			catch (Exception e) 
			{
				result.setError(e.getMessage());
			}
			
			return result;
		}
		@Override
		protected void onPostExecute(UploadResult result) 
		{
			// Only an exception thrown by the upload call marks an error. Otherwise the backend is
			// notified.
			if (result.getError() != null)
			{
				dismissProgressDialog();
				showErrorDialog(R.string.error_uploading_image);
				previewImage.setVisibility(View.GONE);
			}
			else 
			{
				new UploadRequestTask().execute();
			}
		}
	}
	
	private class UploadFileTask extends AsyncTask<File, Void, UploadResult>
	{
		@Override
		protected void onPreExecute()
		{
			showProgressDialog(R.string.uploading_image);
		}
		@Override
		protected UploadResult doInBackground(File... files) 
		{
			UploadResult result = new UploadResult();
			
			try 
			{
				if (files != null && files.length == 1) 
				{
					File imageFile = files[0];
					
					String keyName = uploadKeyPrefix;
					
					if (isDocumentsBucket) 
					{
						keyName += Md5Hasher.md5(driverId);
					}
					else 
					{
						keyName += driverId;
					}
					
					// The local JPEG is sent under the key built from uploadKeyPrefix, and the backend is
					// told only once it has reached the bucket.
					if (!S3UploadTask.uploadAndWait(transferUtility, uploadBucket, keyName, imageFile))
					{
						result.setError("upload failed");
					}
				}
				else 
				{
					result = null;
				}
			}
			catch (Exception e) 
			{
				result.setError(e.getMessage());
			}
			
			return result;
		}
		@Override
		protected void onPostExecute(UploadResult result) 
		{
			if (result.getError() != null)
			{
				dismissProgressDialog();
				showErrorDialog(R.string.error_uploading_image);
				previewImage.setVisibility(View.GONE);
			}
			else 
			{
				new UploadRequestTask().execute();
			}
		}
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) 
	{
		// Only HTTP 200 and 500 are handled; other codes are ignored.
		switch (resultCode) 
		{
			case ServerController.HTTP_OK:	
				try 
				{
					String response = resultData.getString("in_data");
					JSONObject jResponse = new JSONObject(response);
					
					int status = jResponse.getInt("status");
					
					// Status 1 finishes, status 2 shows an error, and other values are ignored.
					switch (status) 
					{
						case UPLOAD_SUCCESS_STATUS:
							finishWithResult();
							break;
							
						case UPLOAD_ERROR_STATUS:
							dismissProgressDialog();
							showErrorDialog(R.string.error_uploading_image);
							previewImage.setVisibility(View.GONE);
							break;
	
						default:
							break;
					}
				}
				catch (Exception e) 
				{
					// A body without a readable status is an error too.
					dismissProgressDialog();
					showErrorDialog(R.string.error_uploading_image);
					previewImage.setVisibility(View.GONE);
				}
				break;
				
			case ServerController.HTTP_ERROR:
				if (uploadAttempts <= MAX_UPLOAD_ATTEMPTS) 
				{
					uploadAttempts++;
					
					new UploadRequestTask().execute();
				}
				else
				{
					uploadAttempts = 1;
					dismissProgressDialog();
					showErrorDialog(R.string.error_uploading_image);
					previewImage.setVisibility(View.GONE);
				}
				break;
	
			default:
				break;
		}
	}
	
	private void finishWithResult() 
	{
		dismissProgressDialog();
		
		// From the edit screen the local copy is deleted. Otherwise its path is saved in
		// preferences for the document or the profile.
		if (fromEditActivity) 
		{
			deleteLastImage();
		}
		else 
		{
			if (isDocumentsBucket) 
			{
				appPreferences.setDocumentPath(lastImagePath, registerDocument.getDocumentNumber());
			}
			else 
			{
				appPreferences.setProfilePhotoPath(lastImagePath);
			}
		}
		
		Intent result = new Intent();
		// The caller receives the document index, which is -1 for the profile photo.
		result.putExtra(KEY_INDEX_FILE, selectedDocumentIndex);
		setResult(Activity.RESULT_OK, result);
		finish();
		
		if (fromEditActivity) 
		{
			// This runs after finish(), which only schedules the close, so the web view still
			// starts.
			this.openWebView();
		}
	}
	private void openWebView() 
	{
		try
		{
			String url = appPreferences.getStatisticsUrl();
		
			Intent webKitPage = new Intent( getApplicationContext(), WebViewActivity.class);
			webKitPage.putExtra("URL", url);
			startActivity(webKitPage);
		}
		catch (Exception e) 
		{
		}
	}
}
