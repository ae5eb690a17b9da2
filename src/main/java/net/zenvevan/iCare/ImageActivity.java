package net.zenvevan.iCare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvevan.iCare.api.ApiCallback;
import net.zenvevan.iCare.api.RequestParams;
import net.zenvevan.iCare.api.Utils;

/**
 * Shows one photo by id, read from a local file or downloaded first. One finger drags the photo
 * and two fingers pinch-zoom it.
 */
public class ImageActivity extends AppCompatActivity implements OnTouchListener {
	public static String TAG = "ImageViewer";

	private ImageView imageView;
	
	/** 
	 * onTouch 이벤트에서 사용되는 상태 모드 상수들 
	 */
	private static final int NONE = 0; 
	private static final int DRAG = 1;	// 화면의 한손가락 움직임. 
	private static final int ZOOM = 2;	// 화면의 두손가락 핀치동작 
		
	Matrix matrix = new Matrix();			// 화면 터치이벤트에 의해서 변화될 이미지를 표시하기 위한 매트릭스임.
	Matrix savedMatrix = new Matrix();	// 터치 이벤트가 발생할 당시의 매트릭스를 담기 위한 변수.
	int mode = NONE;						// 화면 터치 상태값을 담기위한 상수를 담는 변수.
	
	/** 
	 * DRAG 를 위한 좌표 변수들 
	 */
	PointF startPoint = new PointF(); // 화면접촉이 시작될때를 기억. 즉 움직임의 시작 좌표
	
	/** 
	 * ZOOM 을 위한 중심좌표와 접촉지점 거리 
	 */
	PointF midPoint = new PointF();	 // 핀치이미지 동작의 중심좌표
	float oldDist = 1f;					 // 두손가락의 시작 거리를 기억하기 위한 변수
	
	/** 
	 * 두손가락의 중심점을 계산하기 위함. 
	 * 결과는 midPoint 로 반환될것임. 
	 * @param point 
	 * @param event 
	 */
	private void midPoint(PointF point, MotionEvent event) {
		// Midpoint of the first two pointers. For example, (100,200) and (300,400) give (200,300).
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		
		point.set(x/2, y/2);
	}
	
	/** 
	 * 터치 이벤트 발생시 두손가락의 움직임에 의한 거리 변화를 
	 * 비율로 환산하기 위함. 
	 * @param event 
	 * @return 
	 */
	private float spacing(MotionEvent event) {
		// 주의 할것! 두손가락중 어떠한 손가락이 먼저 또는 나중에 여기에 담겨질지는 모른다.		
		double dx = event.getX(0) - event.getX(1);
		double dy = event.getY(0) - event.getY(1);
		
		// Distance between the first two pointers. For example, dx 30 and dy 40 give 50; the
		// result is the same whichever finger is index 0.
		return (float)Math.sqrt(dx*dx + dy*dy);
	}

	private void loadImage(String imagePath) {
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

		// A file that is missing or cannot be decoded leaves the view unchanged without an error.
		if(bitmap == null) {
			return;
		}
		// Bitmaps wider than tall by more than 50 pixels are turned 90 degrees. For example,
		// 1000x900 is rotated but 1000x960 is not.
		if( bitmap.getWidth() > bitmap.getHeight() + 50) {
			Matrix mat = new Matrix();
			mat.postRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
		}
		imageView.setImageBitmap(bitmap);
	}
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
        	Log.d(getLocalClassName(), "restarted, exiting");
        	Utils.restartApp(this);
        	return;
        }
        
        setContentView(R.layout.activity_image);
        imageView = (ImageView) findViewById(R.id.myImage);
        imageView.setScaleType(ScaleType.FIT_CENTER);
        imageView.setOnTouchListener(this); 
        
        final int imageId = getIntent().getIntExtra("id", 0);
        
        final String imagePath = Utils.getPhotoPath(imageId);
        File imageFile = new File(imagePath);
        // A cached file is shown directly. Otherwise the image is fetched, written to the same
        // path and then loaded, so later opens read the file.
        if(imageFile.exists()){
        	Log.d(TAG, "file size=" + imageFile.length());
        	loadImage(imagePath);
        } else {
	        RequestParams param = new RequestParams("message", "get_image");
	        param.putString("id", imageId + "");
	        ApiCallback.sendRequest(this, param, null, new ApiCallback() {
				@Override
				public void onSuccess(JSONObject content) throws JSONException {
					// The "data" field is Base64. If the write fails, nothing is shown and only a
					// debug line is logged.
					byte[] imageData = Base64.decode(content.getString("data"), Base64.DEFAULT);
					try (FileOutputStream out = new FileOutputStream(imagePath)) {
						out.write(imageData);
						out.flush();
						loadImage(imagePath);
					} catch (IOException e) {
						Log.d(TAG, "can't write image file<" + imagePath + ">");
						new File(imagePath).delete();
					}
				}
	        });
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	ImageView view = (ImageView) v;
        view.setScaleType(ScaleType.MATRIX);   //have to set the ScaleType to matrix, otherwise setting the matrix wont have an affect
        float scale;
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) 
 		{ 
 			case MotionEvent.ACTION_DOWN:   // 화면에 한손가락 터치가 이루어 졌다면. 
 				// Every gesture starts from a copy of the current matrix. Each MOVE resets to that
 				// copy and applies the total change since the start, so changes do not add up per
 				// event.
 				savedMatrix.set(matrix); 
 				startPoint.set(event.getX(), event.getY()); 
 				Log.d(TAG, "mode=DRAG" ); 
 				mode = DRAG; 
 				break;
 				
 			case MotionEvent.ACTION_UP:				// 화면에 한손가락 터치가 해제 되었다면. 
 				mode = NONE; 
 				Log.d(TAG, "mode=NONE" ); 
 				break;
 				
 			case MotionEvent.ACTION_POINTER_UP: 	// 멀티터치에서 손가락이 하나 떼어졌다면. 
 				// Lifting either finger ends the gesture, and the remaining finger does not drag
 				// again until a new ACTION_DOWN.
 				mode = NONE; 
 				Log.d(TAG, "mode=NONE" ); 
 				break; 
 				
 			case MotionEvent.ACTION_POINTER_DOWN: 	// 기존 손가락이 있는 상태에서 다른 손가락으로 멀티터치가 이루어졌다면. 
 				oldDist = spacing(event); 		// 이벤트에서 두손가락의 거리를 계산한다. 
 				Log.d(TAG, "oldDist=" + oldDist); 
 				// Below 5 pixels, zoom is not entered and the mode stays as it was. A tiny start
 				// distance would make the ratio huge, e.g. 2 to 100 pixels gives 50.
 				if (oldDist > 5f) 
 				{ 
 					savedMatrix.set(matrix); 
 					midPoint(midPoint, event); 
 					mode = ZOOM; 
 					Log.d(TAG, "mode=ZOOM" ); 
 				} 
 				break;
 				
 			case MotionEvent.ACTION_MOVE: 
 				if (mode == DRAG) 					// 한손가락 드래그 중이라면. 
 				{ 
 					matrix.set(savedMatrix); 
 					if (view.getLeft() >= -392) {
 						
 						matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y); // 새로운 xy 좌표로 매트릭스를 변경! 
 					}   
 				} 
 				else if (mode == ZOOM) 			// 핀치 줌 동작중이라면. 
 				{ 
					float newDist = spacing(event); 
					Log.d(TAG, "newDist=" + newDist); 
					if(newDist > 5f) 
					{ 
						// The scale is always measured against the pinch's starting distance and
						// midpoint. For example, 100 to 150 pixels gives 1.5.
						matrix.set(savedMatrix); 
						scale = newDist/oldDist; 		// 새로운 손가락 두개 거리 / 과거 손가락 두개 거리로 계산하여 scale 값을 구한다. 
						// 결과적으로 손가락이 멀어졌다면 1 이상, 손가락이 가까워졌다면, 1 이하 가 될 것이다. 즉 확대 비율 scale 값이다. 
						// 실제 변형 될 매트릭스에 변화될 값을 적용 한다. 
						matrix.postScale(scale, scale, midPoint.x, midPoint.y); 
					} 
				} 
 				break;
		}
    	view.setImageMatrix(matrix);
    	// Returning true keeps the later events of the same gesture coming to this listener.
    	return true;
    }
}
