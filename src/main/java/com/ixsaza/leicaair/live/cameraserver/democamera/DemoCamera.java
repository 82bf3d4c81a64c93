/*
 * Simulates a camera using bundled still images. Each load runs the base class's processImage,
 * then the brightness, contrast, gamma, saturation, sharpness and RGB adjustments, and stores the
 * result in the shared ImageDecoderCache. For the dynamic camera (id 0), each getNextFrame moves a
 * 1280x720 window one step along a zigzag path of offsets that loadNextImage builds 3 pixels
 * apart. The static camera stays on the first offset. Any setting change marks the image dirty so
 * the next frame reloads it. _loadImageLock guards the image choice and path rebuild, while
 * getNextFrame synchronizes on the object.
 */
package com.ixsaza.leicaair.live.cameraserver.democamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.ListObjectModel;
import com.ixsaza.leicaair.live.cameraserver.CameraServerBase;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageProcessingUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;

public class DemoCamera extends CameraServerBase {

    /**
     * Name and resource-id arrays in matching order. The order of DemoImgIds sets the order in
     * which loadNextImage cycles through the images.
     */
    public static String[] DemoImages = new String[]{"demo0", "demo1", "demo2", "demo3", "demo4", "demo5"};
    public static String[] DemoVideos = new String[]{"demo_video1", "demo_video2"};
    public static int[] DemoImgIds = new int[]{R.drawable.demo0, R.drawable.demo1, R.drawable.demo2, R.drawable.demo3, R.drawable.demo4, R.drawable.demo5};
    public static int[] DemoVideoIds = new int[]{R.raw.demo_video1, R.raw.demo_video2};

    /**
     * Placement sent through setServerCameraImage. renderImageFrame uses left and top as the
     * window origin, but only while logged in and only when width and height are both positive.
     */
    int _serverImageHeight;
    int _serverImageLeft;
    int _serverImageTop;
    int _serverImageWidth;

    //图像块的列表
    ArrayList<Point> _tiles;
    //一个常量，表示何时会显示动态图像。
    final int DYNAMIC_CAMERA = 0; //video
    //图像块的宽度
    final int IMG_WIDTH = 1280;
    final int IMG_HEIGHT = 720;
    /**
     * Distance in pixels between consecutive window positions, both across and down.
     */
    final int IMG_GAP = 3;

    //将图片名称映射到图片ID
    HashMap<String, Integer> _imageNameIDMapping = new HashMap<>();
    //当前的图片资源索引
    int _currentResourceIndex = -1;
    //当前帧的索引
    int _currentFrame = 0;
    //图像的宽度
    int _imgWidth = 0;
    //图像的高度
    int _imgHeight = 0;
    //图像方向的变量.
    boolean _flipVert = false;
    boolean _flipHor = false;
    int _rotateAngle = 0;


    /**
     * Per-channel gains from setRGB. 128 means unchanged, so processImage runs the channel pass
     * only when at least one gain differs from 128.
     */
    int _red= 128;
    int _green = 128;
    int _blue = 128;
    //是否需要更新.
    boolean _isDirty = false;


    /**
     * Held by setServerCameraImage and loadNextImage so the image choice and the path rebuild do
     * not interleave.
     */
    Object _loadImageLock = new Object();

    /**
     * While the class manager reports a login, this image is shown in place of the cycled demo
     * images.
     */
    int _serverImageResourceId;

    //构造函数.initialize (true)
    public DemoCamera() {
        super(true);
        _serverImageResourceId = R.drawable.demo0;

        //将每个demo图像的名称和对应的资源ID插入到_imageNameIDMapping HashMap中。
        _imageNameIDMapping.put("demo0", R.drawable.demo0);
        _imageNameIDMapping.put("demo1", R.drawable.demo1);
        _imageNameIDMapping.put("demo2", R.drawable.demo2);
        _imageNameIDMapping.put("demo3", R.drawable.demo3);
        _imageNameIDMapping.put("demo4", R.drawable.demo4);
        _imageNameIDMapping.put("demo5", R.drawable.demo5);

        //启用了相机切换的功能
        _supportSwitchingCamera = true;

        //在相机列表中添加了两个选项
        _cameraList.add(new ListObjectModel(this, this.getString(R.string.DynamicImage)));
        _cameraList.add(new ListObjectModel(this, this.getString(R.string.StaticImage)));

        //清除了_cameraParaValueMap，并重设了一些相机参数的默认值
        _cameraParaValueMap.clear();
        // Every parameter starts at 128, which processImage treats as no change.
        _cameraParaValueMap.put(R.id.action_imagedit_brightness, new CameraParaValue(0, 256, 1, 128));
        _cameraParaValueMap.put(R.id.action_imagedit_gamma, new CameraParaValue(0, 256, 1, 128));
        _cameraParaValueMap.put(R.id.action_imagedit_contrast, new CameraParaValue(0, 256, 1, 128));
        _cameraParaValueMap.put(R.id.action_imagedit_saturation, new CameraParaValue(0, 256, 1, 128));
        _cameraParaValueMap.put(R.id.action_imagedit_sharpness, new CameraParaValue(0, 256, 1, 128));
        _cameraParaValueMap.put(R.id.action_imagedit_red, new CameraParaValue(0, 256, 1, 128));
        _cameraParaValueMap.put(R.id.action_imagedit_green, new CameraParaValue(0, 256, 1, 128));
        _cameraParaValueMap.put(R.id.action_imagedit_blue, new CameraParaValue(0, 256, 1, 128));
    }

    @Override
    public String getServerName() {
        return getString(R.string.DemoCameras);
    }

    public void setServerCameraImage(String name, int top, int left, int width, int height) {
        synchronized (_loadImageLock) {
            // The lowercased name must be a key of the mapping. An unknown name leaves the old
            // image.
            Integer id = _imageNameIDMapping.get(name.toLowerCase());
            if (id == null) return;
            _serverImageResourceId = id;
            _serverImageTop = top;
            _serverImageLeft = left;
            _serverImageWidth = width;
            _serverImageHeight = height;
            // The next getNextFrame sees the flag and reloads using the new image and placement.
            _isDirty = true;
        }
    }

    /**
     * Runs once on a timer thread after 100 ms. It rebuilds the still format list with two sizes,
     * selects the first, notifies the context if it handles parameter events, then reports the
     * switch with that format.
     */
    @Override
    protected void onSwitchingCamera() {
        //newTimer是timer类，计时器，等一段时间再执行任务
        //计时器 TimerTask是计时器放的内容，要执行做的任务
        Timer t = new Timer("demo ini");
        //TimerTask是实现Runnable接口的抽象类，代表一个可以被Timer执行的任务
        t.schedule(new TimerTask() {

            //执行在scheduleTask里面的操作
            @Override
            public void run() {
                // Cancels the timer so its thread ends after this single run.
                t.cancel();
                resetStillFormatList();
                getStillFormatList().add(new CameraFormatItem("1.5M", 1280, 1070));
                getStillFormatList().add(new CameraFormatItem("3M", 2048, 1536));
                // With the two items just added, this selects index 0.
                setActiveStillFormat(getStillFormatList().size() > 0 ? 0 : -1);
                Context context = DeviceUtils.getInstance().getContext();
                if (context instanceof ICameraParameterHandler) {
                    ((ICameraParameterHandler) context).onStillFormatListUpdated();
                }
                onCameraSwitched(getActiveStillFormat());
            }
        }, 100);
    }

    /**
     * 33 ms is about 30 frames a second. The first image is loaded before the base activation
     * runs.
     */
    @Override
    protected void onActivateCamera() {
        _refresh_rate = 33;
        loadNextImage(true);
        super.onActivateCamera();
    }

    @Override
    public void initializeRGBVariables(AWBCallback callback) {
        // nothing
    }

    @Override
    public void requestAWB(AWBCallback callback) {
        // nothing
    }

    @Override
    public void setRGB(int r, int g, int b)
    {
        _red = r;
        _green = g;
        _blue = b;
        _isDirty = true;
    }

    /**
     * Also returns the RGB gains to the neutral 128.
     */
    @Override
    public void resetCameraParameters() {
        super.resetCameraParameters();
        _red = _green = _blue =  128;
    }

    /**
     * Each reactivation advances to the next demo image.
     */
    @Override
    protected void reActivateCamera() {
        loadNextImage(true);
        super.reActivateCamera();
    }

    /**
     * Records the current flip and rotation settings so getNextFrame can spot a change. It then
     * decodes the resource, adjusts it, hands it to the cache, and converts it in place from RGB
     * to BGR order.
     */
    void loadImage(int imageResourceId) throws IOException {
        //加载图片
        _flipHor = DeviceUtils.getInstance().isLiveFlipHor();
        _flipVert = DeviceUtils.getInstance().isLiveFlipVert();
        _rotateAngle = DeviceUtils.getInstance().getLiveRotateAngle();
        Mat mat = processImage(ImageProcessingUtils.loadResource(DeviceUtils.getInstance().getResources(), imageResourceId));
        ImageDecoderCache.getInstance().setLiveImage(mat);
        ImageProcessingUtils.rgb2bgr(mat, mat);
    }

    /**
     * Each adjustment runs only when its value differs from 128, so with default settings only the
     * base processing applies. Example: brightness 150 with everything else at 128 gives one
     * brightness call with 150 for all three channels.
     */
    @Override
    protected Mat processImage(Mat mat) {
        //image_adjustment
        mat = super.processImage(mat);
        CameraParaValue para = getCameraParameter(R.id.action_imagedit_brightness);
        int pb = para.value;
        if(pb != 128)
        {
            ImageProcessingUtils.brightness(mat, mat,pb, pb, pb);
        }

        para = getCameraParameter(R.id.action_imagedit_contrast);
        int pc = para.value;
        if(pc != 128)
        {
            ImageProcessingUtils.contrast(mat, mat, pc);
        }

        para = getCameraParameter(R.id.action_imagedit_gamma);
        int gamma = para.value;
        if(gamma != 128)
        {
            ImageProcessingUtils.gamma(mat, mat, gamma);
        }

        para = getCameraParameter(R.id.action_imagedit_saturation);
        int s = para.value;
        if(s != 128)
        {
            ImageProcessingUtils.saturation(mat, mat, s);
        }

        para = getCameraParameter(R.id.action_imagedit_sharpness);
        int sharp = para.value;
        if (sharp != 128)
        {
            ImageProcessingUtils.sharpness(mat, mat, sharp);
        }

        if (_red != 128 || _green != 128 || _blue != 128) {
            ImageProcessingUtils.brightness(mat, mat,_red, _green, _blue);
        }
        return mat;
    }

    /**
     * Marks the image dirty so the next frame reprocesses it with the new value.
     */
    @Override
    public void setCameraParameter(int eId, int i_param) {
        super.setCameraParameter(eId, i_param);
        _isDirty = true;
    }

    /**
     * Chooses the image, decodes it and rebuilds the window path. The path starts at (0,0) and
     * moves right 3 px at a time while the 1280-wide window still fits. It then steps down, and
     * next runs left until x would go below 0. It stops once a further 3 px step down would push
     * the 720-high window past the bottom. Example: for an image 1286 pixels wide, the first row
     * is x = 0, 3, 6, because x = 9 would overflow, so the path turns down at x = 6.
     */
    void loadNextImage(boolean isForward)
    {
        synchronized(_loadImageLock) {
            //isForward为true时移动到下一张图片，否则重新加载当前图片。
            if (isForward) {
                _currentResourceIndex++;
            }
            //如果索引超出了预设的图片数量，就将索引重置为 0。
            if (_currentResourceIndex >= DemoImgIds.length || _currentResourceIndex < 0) {
                _currentResourceIndex = 0;
            }
            try {
                //加载当前索引的图片。
                int imageResourceId = DemoImgIds[_currentResourceIndex];
                // While logged in, the server-chosen image replaces the cycled one, although the
                // index still advances.
                loadImage(DeviceUtils.getInstance().getAirClassManager().isLogin() ? _serverImageResourceId : imageResourceId);

                Mat mat = ImageDecoderCache.getInstance().getLiveImageMat();

                _imgWidth = mat.cols();
                _imgHeight = mat.rows();
            } catch (IOException e) {
                e.printStackTrace();
            }

            _tiles = new ArrayList<>();
            _currentFrame = 0;

            int x = 0;
            int y = 0;
            int symbol = 1;
            while (true) {
                _tiles.add(new Point(x, y));
                x += symbol * IMG_GAP;
                if (x + IMG_WIDTH > _imgWidth || x < 0) {
                    x -= symbol * IMG_GAP;
                    // Ten steps of 3 px move the window down 30 px at each turn, with a position
                    // added at every step.
                    for (int i = 0; i < 10; i++) {
                        if (y + IMG_GAP + IMG_HEIGHT > _imgHeight)
                            return;
                        y += IMG_GAP;
                        _tiles.add(new Point(x, y));
                    }
                    symbol = -symbol;
                }
            }
        }
    }

    //getNextFrame()函数
    @Override
    protected Bitmap getNextFrame() {
        // Returns null unless the current server is this demo camera type or its stub, so no
        // frames are produced while another kind of camera server is current.
        synchronized ( this ) {
            //获取相机对象.例如，如果相机不为空，就获取相机的水平翻转、垂直翻转、旋转角度等状态。
            ICameraServer camera = DeviceUtils.getInstance().getCameraServer();
            if (camera == null || (!(camera instanceof DemoCameraStub) && !(camera instanceof DemoCamera)))
                return null;
            //判断翻转和旋转等设置是否和记录的状态一致，如果不一致，就需要重新加载图片。
            boolean flipHor = DeviceUtils.getInstance().isLiveFlipHor();
            boolean flipVert = DeviceUtils.getInstance().isLiveFlipVert();
            int rotateAngle = DeviceUtils.getInstance().getLiveRotateAngle();
            if (flipHor != _flipHor || flipVert != _flipVert || rotateAngle != _rotateAngle || _isDirty || ImageDecoderCache.getInstance().getLiveImageMat() == null) {
                // The flag is cleared before the reload, so a change that arrives during the
                // reload triggers another one on the next frame.
                _isDirty = false;
                loadNextImage(false);
            }
            //更新当前帧数，如果帧数已经超过了图片块的总数，就需要重新加载图片。
            if (DYNAMIC_CAMERA == _activeCameraId) {
                _currentFrame++;
                if (_currentFrame >= _tiles.size()) {
                    // The end of the path reloads the same image, because isForward is false, and
                    // restarts from the first position. Only activation advances to a new image.
                    loadNextImage(false);
                    _currentFrame = 0;
                }
            }
            //基于图像帧生成静态图像
            return renderImageFrame();
        }
    }

    //使用ImageProcessingUtils.matToBitmap()方法将图块转换为Bitmap格式
    Bitmap renderImageFrame()
    {
        // 如果超出了范围，则将当前帧重置为第一帧
        if (_tiles.size() == _currentFrame) {
            _currentFrame = 0;
        }
        // 获取当前图像帧的坐标信息
        Point tl = _tiles.get(_currentFrame);

        // 如果已登录，使用服务器传来的图像位置
        boolean isLogin = DeviceUtils.getInstance().getAirClassManager().isLogin();
        // tl is the Point object stored in _tiles, so these assignments also overwrite that
        // position in the path.
        if(isLogin && _serverImageHeight > 0 && _serverImageWidth > 0)
        {
            int activeCamera = getActiveCamera();
            if (activeCamera == 0) {
                tl.x = _serverImageLeft;
                tl.y = _serverImageTop;
            } else {
                // TODO static camera
                tl.x = 0;
                tl.y = 0;
            }
        }
        // 创建一个矩形对象表示当前帧的区域
        Rect rect = new Rect(tl.x, tl.y, IMG_WIDTH, IMG_HEIGHT);
        // 获取原始图像的Mat对象
        Mat mat = ImageDecoderCache.getInstance().getLiveImageMat();
        // 从原始图像中提取当前帧的区域
        Mat fullMat = new Mat(mat, rect);
        // 获取用于存储图像帧的Bitmap对象
        Bitmap bmpCameraImage = ImageDecoderCache.getInstance().getLiveFrame(IMG_WIDTH, IMG_HEIGHT);
        // 将提取的图像区域转化为Bitmap对象
        ImageProcessingUtils.matToBitmap(fullMat, bmpCameraImage);
        // Frees this view, which shares pixel data with the cached image through the rect.
        fullMat.release();
        // 如果是可变的Bitmap对象，绘制时间戳
        if(bmpCameraImage.isMutable()) {
            // The stamp is 20 density-independent pixels high. Example: at density 2.0 the text
            // size is 40 px.
            float scale = DeviceUtils.getInstance().getResources().getDisplayMetrics().density;
            Canvas canvas = new Canvas(bmpCameraImage);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.RED);
            int textSize = (int)(20*scale);
            p.setTextSize(textSize);
            // The pattern uses hh, so the hour is on a 12-hour clock with no AM/PM marker.
            String msg = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss:SSS").format(new Date());
            android.graphics.Rect bounds = new android.graphics.Rect();
            p.getTextBounds(msg, 0, msg.length(), bounds);
            // Centers the text across the frame and puts the baseline three text heights above the
            // bottom. Example: for a 720-pixel frame and a text height of 30, the baseline sits at
            // y = 630.
            canvas.drawText(msg, (bmpCameraImage.getWidth() - bounds.width())/2, bmpCameraImage.getHeight() - 3 * bounds.height(), p);
        }
        ImageDecoderCache.getInstance().swapLiveFrame();
        return bmpCameraImage;
    }
}
