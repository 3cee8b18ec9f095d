/*
 * Shows one page bitmap in an ImageView whose image matrix holds the zoom and pan, with drag,
 * button zoom and an animated snap back into bounds. setImage or resetSize derives the image size
 * and minimizeScale, the scale at which the whole page fits. onTouch, zoomIn, zoomOut and fitImage
 * all read that state, so an image must be set first. Each drag end, zoom step or finger lift ends
 * in fitImage, which picks a target scale and offsets and lets fitImageRunnnable step toward them
 * on the Handler. Drags far past either edge are reported to the callback as page turns, and
 * freeze sets the two neighbouring views to REJECT as well.
 */
package net.ralrenex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.ralrenex.task.UnZipTask;

public class ScalableImageView extends ImageView implements View.OnTouchListener {

	/**
	 * Mode and type values share numbers (NONE and CURRENT are 0, DRAG and LEFT are 1), but they
	 * are kept in the separate fields mode and type.
	 */
	public static final int NONE = 0;
	public static final int CURRENT = 0;
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int DRAG = 1;
	public static final int REJECT = 2;

	protected Activity mActivity;
	protected float maxScale = 6.0f;
	protected float minScale = 0.7f;
	protected float[] values = new float[9]; //マトリックスの係数を入れる配列
	protected Matrix moveMatrix = new Matrix(); //移動時のマトリックスを入れる
	protected Matrix preMoveMatrix = new Matrix();
	protected Matrix nextMoveMatrix = new Matrix();
	protected Matrix matrix = new Matrix();
	protected Matrix preMatrix = new Matrix();
	protected Matrix nextMatrix = new Matrix();
	protected float preDefaultX = 0;
	protected float nextDefaultX = 0;
	/**
	 * Height reserved at the bottom; fitImage and resetSize subtract it from the usable height.
	 */
	protected int adHeight = 0;

	//移動時の座標を一時的に入れる
	protected PointF point = new PointF();
	protected PointF offsetPoint = new PointF();
	protected boolean overFlag = false;
	protected float overX = 0;
	protected PointF middle = new PointF();
	protected float subDx = 0;

	//モード 0:ズームしてない NONE , 1:ドラッグモード DRAG , 2:タッチ無効 REJECT
	protected int mode = NONE;
	//表示タイプ 0:CURRENT , 1:LEFT , 2:RIGHT
	protected int type = CURRENT;
	protected ScalavleImageViewCallback scalableImageViewCallback = null;
	protected ScalableImageView preScalableImageView = null;
	protected ScalableImageView nextScalableImageView = null;
	protected int imageWidth;
	protected int imageHeight;
	protected float minimizeScale = 0;
	protected float minScaleWidth = 0;
	protected float minScaleHeight = 0;
	protected boolean hasImage = false;
	private float startScale = 0;
	private float endScale = 0;
	protected int runnnableCounter = 0;
	private float translateX;
	private float translateY;
	private float diffX;
	private float diffY;
	/**
	 * The snap animation takes FIT_RATE steps FIT_THREAD_DELAY ms apart, plus one last run that
	 * lands exactly on the target, so it lasts about 100 ms.
	 */
	private static final float FIT_RATE = 10;
	private static final int FIT_THREAD_DELAY = 10;

	protected UnZipTask unZipTask;

	private Runnable fitImageRunnnable = new Runnable() {
		@Override
		public void run() {
			// Steps only while no touch is active; a finger down sets DRAG, so the next step
			// returns without reposting and the animation stops where it is.
			if (mode == NONE) {
				Matrix matrix = getImageMatrix();
				float[] values = new float[9];
				matrix.getValues(values);

				boolean isContinue = false;
				if (runnnableCounter < FIT_RATE) {
					float cScale = values[Matrix.MSCALE_X];
					// Each step moves the scale a tenth of the way, e.g. start 2.0 and end 1.0
					// give 1.9, 1.8 and so on. Translation shifts by half the size change so the
					// zoom stays centred on the image.
					float nScale = cScale + (endScale - startScale)
							/ FIT_RATE;
					values[Matrix.MTRANS_X] -= (imageWidth * nScale - imageWidth
							* cScale) / 2;
					values[Matrix.MTRANS_Y] -= (imageHeight * nScale - imageHeight
							* cScale) / 2;
					values[Matrix.MSCALE_X] = nScale;
					values[Matrix.MSCALE_Y] = nScale;
					isContinue = true;
				} else {
					// After FIT_RATE steps, scale and offsets are set to the exact targets,
					// absorbing float drift from the stepping.
					values[Matrix.MSCALE_X] = endScale;
					values[Matrix.MSCALE_Y] = endScale;
				}

				if (runnnableCounter < FIT_RATE) {
					// diffX and diffY are total moves, spread evenly over the steps.
					values[Matrix.MTRANS_X] += diffX / FIT_RATE;
					isContinue = true;
				} else {
					values[Matrix.MTRANS_X] = translateX;
				}
				if (runnnableCounter < FIT_RATE) {
					values[Matrix.MTRANS_Y] += diffY / FIT_RATE;
					isContinue = true;
				} else {
					values[Matrix.MTRANS_Y] = translateY;
				}
				runnnableCounter++;

				matrix.setValues(values);

				setImageMatrix(matrix);
				invalidate();

				// The finish listener fires once, on the final snapping run.
				if (isContinue) {
					ScalableImageView.this.handler.postDelayed(this,
							FIT_THREAD_DELAY);
				} else {
					if (onFinishFitImageListener != null) {
						onFinishFitImageListener.onFinishFitImage();
					}
				}
			}
		}
	};

	private OnFinishFitImageListener onFinishFitImageListener;
	protected Handler handler;

	public ScalableImageView(Context context, AttributeSet attrs, int defStyle,
			ScalableImageView preScalableImageView,
			ScalableImageView nextScalableImageView) {
		super(context, attrs, defStyle);
		this.preScalableImageView = preScalableImageView;
		this.nextScalableImageView = nextScalableImageView;
		matrix = new Matrix();
		matrix.setScale(1, 1);
		setOnTouchListener(this);
		// The Handler binds to the looper of the constructing thread, so the fit animation runs on
		// that thread.
		handler = new Handler();
	}

	public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null, null);
	}

	public ScalableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScalableImageView(Context context) {
		this(context, null, 0);
	}

	public void setUnZipTask(UnZipTask task) {
		this.unZipTask = task;
	}

	public UnZipTask getUnZipTask() {
		return this.unZipTask;
	}

	public void setPreScalableImageView(ScalableImageView scalableImageView) {
		this.preScalableImageView = scalableImageView;
	}

	public void setNextScalableImageView(ScalableImageView scalableImageView) {
		this.nextScalableImageView = scalableImageView;
	}

	public void setAdHeight(int adHeight) {
		this.adHeight = adHeight;
	}

	/**
	 * アクティビティをセット.
	 * リサイズ時のDisplayを取得するために使用する.
	 */
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * 表示モードを設定する.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * 表示タイプを設定する.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public void setImage(Bitmap bitmap, int width, int height) {
		setImage(bitmap, width, height, 0);
	}

	/**
	 * 画像をセットする.
	 */
	public void setImage(Bitmap bitmap, int width, int height, float cScale) {

		hasImage = true;
		setImageBitmap(bitmap);
		this.mode = NONE;

		//画像の縦横をint型で保持
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();

		//画像を合わせるためのscaleを計算
		minScaleWidth = (float) width / imageWidth;
		// Example: a 1000x2000 bitmap in a 500x800 area gives 0.5 and 0.4; the smaller one, 0.4,
		// makes the whole page fit.
		minScaleHeight = (float) height / imageHeight;

		//縮小比率を決定
		if (minScaleWidth < minScaleHeight) {
			minimizeScale = minScaleWidth;
		} else {
			minimizeScale = minScaleHeight;
		}

		// A zero scale means fit the page; any other value is used as the starting zoom.
		if (cScale == 0) {
			cScale = minimizeScale;
		}

		//現在のMatrixを取得
		Matrix matrix = getImageMatrix();

		//Matrix内の係数配列を取得
		float[] values = new float[9];
		matrix.getValues(values);

		//配列の0(MSCALE_X)と4(MSCALE_Y)の係数を変更
		values[Matrix.MSCALE_X] = cScale;
		values[Matrix.MSCALE_Y] = cScale;

		// Narrower than the view: centre horizontally. Wider: align the image's right edge with
		// the view's right edge, giving a negative offset.
		if (width > imageWidth * cScale) {
			values[Matrix.MTRANS_X] = (width - imageWidth
					* cScale) / 2;
		} else {
			values[Matrix.MTRANS_X] = (width - imageWidth
					* cScale);
		}
		// Taller than the view: pin the top edge.
		if (height > imageHeight * cScale) {
			values[Matrix.MTRANS_Y] = (height - imageHeight
					* cScale) / 2;
		} else {
			values[Matrix.MTRANS_Y] = 0;
		}

		this.matrix.setValues(values);

		//ImageViewにセットし、強制的に再描画させる
		setImageMatrix(this.matrix);
		invalidate();

		// Kept so resetOffsetX can reuse this scale later.
		this.values = values;

	}

	/**
	 * タッチイベント.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Keeps the field in step with the displayed matrix, so zoomIn, zoomOut and resetOffsetX
		// work from the latest pan and zoom.
		matrix = getImageMatrix();
		// REJECT drops all touches until setMode or breakFreeze clears it.
		if (this.mode != REJECT) {
			// The controls toggle once per touch, when the finger is lifted.
			if (scalableImageViewCallback != null && event.getAction() == MotionEvent.ACTION_UP) {
				scalableImageViewCallback.toggleVisibleControls();
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.mode = DRAG;
				point.set(event.getX(), event.getY());
				// Snapshot at touch down; each move reapplies the total offset from the down point
				// to it, so deltas don't pile up.
				moveMatrix.set(matrix);
				break;
			case MotionEvent.ACTION_POINTER_2_UP:
			case MotionEvent.ACTION_UP:
				// Lifting a finger ends the drag and animates the image back into bounds.
				this.mode = NONE;
				fitImage();
				break;
			case MotionEvent.ACTION_MOVE:
				switch (this.mode) {
				case DRAG:
					float[] values = new float[9];
					getImageMatrix().getValues(values);

					matrix.set(moveMatrix);
					float dx = event.getX() - point.x;
					float dy = event.getY() - point.y;
					// At or below the fit scale the page can only pan sideways.
					if (values[Matrix.MSCALE_Y] <= minimizeScale) {
						dy = 0;
					}

					matrix.postTranslate(dx, dy); //移動の場合
					setImageMatrix(matrix);
					invalidate();

					// Edge positions come from values read before this move's translate, so they
					// trail the finger by one event.
					float scale = values[Matrix.MSCALE_X];

					float width = imageWidth * scale;

					float left = values[Matrix.MTRANS_X];

					float right = getWidth() - (left + width);

					// A page turn is triggered once the gap beside the image exceeds a third of
					// the view width, e.g. width 900 gives a 300 px threshold (integer division).
					// A left turn sets REJECT so later moves are ignored; with no page on that
					// side lastPage is called instead.
					if (left > getWidth() / 3) {
						if (scalableImageViewCallback != null) {
							if (scalableImageViewCallback.hasLeftPage()) {
								mode = REJECT;
								scalableImageViewCallback.moveLeftPage(left,
										scale);
							} else {
								scalableImageViewCallback.lastPage();
							}
						}
					} else if (right > getWidth() / 3) {
						if (scalableImageViewCallback != null) {
							// Right turns leave the mode at DRAG, so later moves past the
							// threshold call moveRightPage again.
							if (scalableImageViewCallback.hasRightPage()) {
								scalableImageViewCallback
										.moveRightPage(right, scale);
							} else {
								scalableImageViewCallback.lastPage();
							}
						}
					}
					break;
				}
				break;
			}
		}
		// Always consumes the event, even while rejected.
		return true;
	}

	public boolean zoomIn() {
		matrix = getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		// The limit is checked before scaling by 1.2, so the result can pass maxScale; e.g. 5.9
		// becomes 7.08.
		if (values[Matrix.MSCALE_X] >= this.maxScale) {
			return false;
		}
		middle.x = getWidth() / 2.0f;
		middle.y = getHeight() / 2.0f;
		float scale = 1.2f;
		// Scaling about the view centre keeps that point still; fitImage then pulls the edges back
		// into bounds.
		matrix.postScale(scale, scale, middle.x, middle.y);
		setImageMatrix(matrix);
		invalidate();
		fitImage();
		return true;
	}

	public boolean zoomOut() {
		matrix = getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		// Refused only once already below the fit scale; after a step down, fitImage may animate
		// the scale back up to minimizeScale.
		if (values[Matrix.MSCALE_X] < this.minimizeScale) {
			return false;
		}
		middle.x = getWidth() / 2.0f;
		middle.y = getHeight() / 2.0f;
		float scale = 0.8f;
		matrix.postScale(scale, scale, middle.x, middle.y);
		setImageMatrix(matrix);
		invalidate();
		fitImage();
		return true;
	}

	public void resetOffsetX() {

		//ImageViewの横幅を取得
		int width = getWidth();

		// The scale comes from the values field, last filled by setImage or resetSize, and is read
		// before the next line overwrites that field with the matrix field's current values.
		float cScale = values[Matrix.MSCALE_X];

		//現在のMatrixを取得
		matrix.getValues(values);

		//ImageViewの横幅と画像の横幅を計算し、差を/2してセットする。
		if (width > imageWidth * cScale) {
			values[Matrix.MTRANS_X] = (width - imageWidth
					* cScale) / 2;
		} else {
			values[Matrix.MTRANS_X] = (width - imageWidth
					* cScale);
		}

		//Matrixにセットし、強制的に再描画させる
		matrix.setValues(values);
		setImageMatrix(matrix);
		invalidate();
	}

	public void resetSize() {

		// ImageViewの縦横を取得
		Display d = mActivity.getWindowManager().getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight() - adHeight;

		minScaleWidth = (float) width / imageWidth;
		minScaleHeight = (float) height / imageHeight;

		//縮小比率を決定
		if (minScaleWidth < minScaleHeight) {
			minimizeScale = minScaleWidth;
		} else {
			minimizeScale = minScaleHeight;
		}

		//縮小率をセット
		float cScale = minimizeScale;

		//現在のMatrixを取得
		matrix.getValues(values);

		values[Matrix.MSCALE_X] = cScale;
		values[Matrix.MSCALE_Y] = cScale;

		if (width > imageWidth * cScale) {
			values[Matrix.MTRANS_X] = (width - imageWidth
					* cScale) / 2;
		} else {
			values[Matrix.MTRANS_X] = (width - imageWidth
					* cScale);
		}
		if (height > imageHeight * cScale) {
			values[Matrix.MTRANS_Y] = (height - imageHeight
					* cScale) / 2;
		} else {
			values[Matrix.MTRANS_Y] = 0;
		}

		//Matrixにセットし、強制的に再描画させる
		matrix.setValues(values);
		setImageMatrix(matrix);
		invalidate();
	}

	/**
	 * Picks the first matching case below, stores the target scale and offsets in endScale,
	 * translateX and translateY with the deltas in diffX and diffY, and posts the animation. If no
	 * case matches, nothing is posted and the finish listener is not called.
	 */
	public void fitImage() {
		// 現在のビュー情報を取得
		int width = getWidth();
		int height = getHeight() - adHeight;

		// 現在のImageMatrixを取得
		float[] values = new float[9];
		getImageMatrix().getValues(values);

		// 拡大率の情報を取得
		float cScale = values[Matrix.MSCALE_X];

		// 画像のサイズを取得
		float imageWidth = this.imageWidth * cScale;
		float imageHeight = this.imageHeight * cScale;

		// Matrixのトランスレートの座標を取得
		float transformX = values[Matrix.MTRANS_X];
		float transformY = values[Matrix.MTRANS_Y];

		// 右端(rightMargin)と下端(bottomMargin)の余白
		float rightMargin = width - (transformX + imageWidth);
		// A positive margin is a gap at the right or bottom; a negative one means the image
		// overflows that side.
		float bottomMargin = height - (transformY + imageHeight);

		startScale = cScale;
		runnnableCounter = 0;

		// 横幅に合わせた拡大率に戻す場合
		if (imageWidth < width && minScaleWidth < minScaleHeight) {
			endScale = minimizeScale;

			translateX = 0;

			// diffX cancels both the current offset and the shift the runnable adds while centring
			// the scale change, so the steps end at exactly 0.
			diffX = -1
					* (values[Matrix.MTRANS_X] - (0 - (this.imageWidth
							* cScale - this.imageWidth * endScale) / 2));

			// 拡大率変更後のサイズと座標
			imageHeight = this.imageHeight * endScale;
			imageWidth = this.imageWidth * endScale;
			transformX = values[Matrix.MTRANS_X] - (this.imageWidth
					* endScale - this.imageWidth * cScale)
					/ 2;
			transformY = values[Matrix.MTRANS_Y] - (this.imageHeight
					* endScale - this.imageHeight * cScale)
					/ 2;
			rightMargin = width - (transformX + imageWidth);
			bottomMargin = height - (transformY + imageHeight);

			// 移動後の座標を計算し、現在のImageViewより小さい場合...
			if (imageHeight < height) {
				translateY = (height - imageHeight) / 2;
			} else {
				// 画像の座標で上と下にうまっている場合...
				if (transformY >= 0 && bottomMargin <= 0) {
					translateY = 0;
					// 上に余白なし、下に余白ありの場合...
				} else if (transformY <= 0 && bottomMargin >= 0) {
					translateY = -1
							* (imageHeight - height);
				} else {
					translateY = transformY;
				}
			}
			diffY = translateY - transformY;
			handler.post(fitImageRunnnable);
		}
		// 縦幅に合わせた拡大率に戻す場合
		else if (imageHeight < height && minScaleWidth > minScaleHeight) {
			// Counterpart of the previous case for a height-limited page: return to minimizeScale
			// pinned to the top.
			endScale = minimizeScale;

			translateY = 0;
			diffY = -1
					* (values[Matrix.MTRANS_Y] - (0 - (this.imageHeight
							* cScale - this.imageHeight * endScale) / 2));
			imageHeight = this.imageHeight * endScale;
			imageWidth = this.imageWidth * endScale;
			transformX = values[Matrix.MTRANS_X] - (this.imageWidth
					* endScale - this.imageWidth * cScale)
					/ 2;
			transformY = values[Matrix.MTRANS_Y] - (this.imageHeight
					* endScale - this.imageHeight * cScale)
					/ 2;
			rightMargin = width - (transformX + imageWidth);
			bottomMargin = height - (transformY + imageHeight);
			if (imageWidth < width) {
				translateX = (width - imageWidth) / 2;
			} else {
				// 左に余白あり、右に余白なしの場合...
				if (transformX > 0 && rightMargin < 0) {
					translateX = 0;
					// 左に余白なし、右に余白ありの場合...
				} else if (transformX < 0 && rightMargin > 0) {
					translateX = -1 * (imageWidth - width);
				} else {
					translateX = transformX;
				}
			}
			diffX = translateX - transformX;

			handler.post(fitImageRunnnable);
		}
		// 左に余白あり、右に余白なしの場合...
		else if (transformX > 0 && rightMargin < 0) {

			// Gap on the left while the right side overflows: keep the scale and slide to the left
			// edge, or centre the image if it is narrower than the view.
			endScale = startScale;
			if (width > imageWidth) {
				translateX = (width - imageWidth) / 2;
			} else {
				translateX = 0;
			}
			diffX = translateX - transformX;
			if (imageHeight < height) {
				translateY = (height - imageHeight) / 2;
			} else {
				// 上に余白あり、下に余白なしの場合...
				if (transformY > 0 && bottomMargin < 0) {
					translateY = 0;
					// 上に余白なし、下に余白ありの場合...
				} else if (transformY < 0 && bottomMargin > 0) {
					translateY = -1
							* (imageHeight - height);
				} else {
					translateY = transformY;
				}
			}
			diffY = translateY - transformY;
			handler.post(fitImageRunnnable);
		}
		// 左に余白なし、右に余白ありの場合...
		else if (transformX < 0 && rightMargin > 0) {

			// Gap on the right: align the right edge, or centre the image if it is narrower than
			// the view.
			endScale = startScale;
			if (width > imageWidth) {
				translateX = (width - imageWidth) / 2;
			} else {
				translateX = -1
						* (imageWidth - width);
			}
			diffX = translateX - transformX;
			if (imageHeight < height) {
				translateY = (height - imageHeight) / 2;
			} else {
				// 上に余白あり、下に余白なしの場合...
				if (transformY > 0 && bottomMargin < 0) {
					translateY = 0;
					// 上に余白なし、下に余白ありの場合...
				} else if (transformY < 0 && bottomMargin > 0) {
					translateY = -1
							* (imageHeight - height);
				} else {
					translateY = transformY;
				}
			}
			diffY = translateY - transformY;
			handler.post(fitImageRunnnable);
		} else if (transformY > 0 && bottomMargin < 0) {

			// Only a vertical gap remains: keep the scale and x position, and fix y.
			endScale = startScale;
			translateX = transformX;
			diffX = 0;
			if (imageHeight < height) {
				translateY = (height - imageHeight) / 2;
			} else {
				translateY = 0;
			}
			diffY = translateY - transformY;
			handler.post(fitImageRunnnable);
		} else if (transformY < 0 && bottomMargin > 0) {

			endScale = startScale;
			translateX = transformX;
			diffX = 0;
			if (imageHeight < height) {
				translateY = (height - imageHeight) / 2;
			} else {
				translateY = -1
						* (imageHeight - height);
			}
			diffY = translateY - transformY;
			handler.post(fitImageRunnnable);
		}
	}

	public void setScalableImageViewCallback(
			ScalavleImageViewCallback scalableImageViewCallback) {
		this.scalableImageViewCallback = scalableImageViewCallback;
	}

	/**
	 * Requires both neighbours to be set, through the constructor or the setters.
	 */
	public void freeze() {
		this.mode = REJECT;
		preScalableImageView.setMode(REJECT);
		nextScalableImageView.setMode(REJECT);
	}

	public void breakFreeze() {
		this.mode = NONE;
		preScalableImageView.setMode(NONE);
		nextScalableImageView.setMode(NONE);
	}

	public void setOnFinishFitImageListener(
			OnFinishFitImageListener onFinishFitImageListener) {
		this.onFinishFitImageListener = onFinishFitImageListener;
	}

	public boolean canZoomIn() {
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X] < maxScale;
	}

	public boolean canZoomOut() {
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X] > minimizeScale;
	}

	/**
	 * Returns 0 before any setImage call.
	 */
	public float getScale() {
		if (hasImage) {
			float[] values = new float[9];
			getImageMatrix().getValues(values);
			return values[Matrix.MSCALE_X];
		} else {
			return 0;
		}
	}
}
