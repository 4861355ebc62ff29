package com.callatro.Wasabi.gles10renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.callatro.Wasabi.R;
import com.callatro.Wasabi.gles10object.GLES10Item;
import com.callatro.Wasabi.gles10object.GLES10JellyFish;
import com.callatro.Wasabi.gles10object.GLES10JellyGlow;
import com.callatro.Wasabi.gles10object.GLES10Particle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a background, jellies with glows and particles in an orthographic stage. Every GL call
 * comes through the GLSurfaceView callbacks. cancel() stops drawing and texture loading.
 */
public class GLES10Renderer implements GLSurfaceView.Renderer {

	
	public static float PROJECTION_W = 800;			//그릴 화면 mGLView에 따른 화면 넓이
	public static float PROJECTION_H = 1280;		//그릴 화면 mGLView에 따른 화면 높이
	public static float STAGE_W = 1280;		//이미지 리소스 메인 BG의 가로
	public static float STAGE_H = 1280;		//이미지 리소스 메인 BG의 세로
	public static float SCREEN_INDI = 48;		//기기별 상태바 높이
	
	
	Context mContext;							//액티비티 Context
	private boolean mIsPreview;					//라이브 프리뷰인지 여부
	private boolean mIsFirstFrame;				//첫 프레임인지 여부
	private boolean mIsInitJellyTexture;		//Jelly 이미지 텍스쳐를 로딩했는지 여부
	private boolean mIsInit;					//초기화 되었는지 여부
	private boolean horizontalMode;				//가로모드 여부

	private float offsetX,offsetY;
	private boolean mIsOffsetChanged = false;	//임시 변수
	private boolean mIsTouchDown = false;		//화면을 터치하고있는지에 대한 여부
	
	private float ratio;			//실제 화면 사이즈와 PROJECTION_H 사이의 비율값

	
	private float bgOffsetX,bgOffsetY;
	private float jellyOffset,particleOffsetX,particleOffsetY;	//터치스크린 이동에 대한 각각의 오브젝트 위치값
	
	private boolean F_glowSet;					//임시 변수 - 하나의 젤리에 대해서만 광원을 만들기 위한 플래그 변수
	
	
	/**
	 * @param context		Activity의 context
	 * @param isPreview		Live BG에서 렌더링하는 것인지에 대한 여부
	 */
	public GLES10Renderer(Context context, boolean isPreview){
		mIsPreview = isPreview;		//미리보기 여부
		
		horizontalMode = false;		//	처음 생성 시점에서는 세로로 시작한다
		
		
		//여러 Preview 모드에서 공통으로 사용하는 부분
		mContext = context;
		mIsInit = false;
		mIsFirstFrame = true;
		mIsInitJellyTexture = false;
		
		//non-public data
		initObjectsData(horizontalMode);
		
		//Objects of Renderer
		mBg = new GLES10Item(context, mBg_W, mBg_H);
		// With length 0, no jellies or glows are created and every jelly loop does nothing. transX
		// and transY must be at least as long as mJellys.
		mJellys = new GLES10JellyFish[0];
		mJellyGlows = new GLES10JellyGlow[0];
		for(int i=0; i<mJellys.length; i++){
			mJellys[i] = new GLES10JellyFish(context, mJelly_W, mJelly_H, i);		
			mJellyGlows[i] = new GLES10JellyGlow(context, mJelly_W, mJelly_H, i);
		}		
		//일단 generator 없이 뿌리는 갯수를 지정한다.
		mParticles = new GLES10Particle[128];
		for(int i=0; i<mParticles.length; i++){
			mParticles[i] = new GLES10Particle(context, mParticle_W, mParticle_H, i);
		}
	}
	
	
	private GLES10Item mBg;				//배경
	private GLES10JellyFish[] mJellys;
	private GLES10JellyGlow[] mJellyGlows;
	private GLES10Particle[] mParticles;		//입자


	private float mBg_W, mBg_H;
	private float mBg_X, mBg_Y;
	private float mBg_D;
	
	
	private float mParticle_W, mParticle_H;
	private float mHeight;			//터치 좌표 계산에 사용하는 화면 높이
	private float mJelly_W, mJelly_H;
	
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// 무조건 갱신해야 하는 녀석들
		gl.glClearColor(1,1,1,1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT
				|GL10.GL_DEPTH_BUFFER_BIT);
		
		// After cancel() every frame only clears to white and draws nothing.
		if( !isCanceled ){

			//MODEL VIEW 해주기
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
			
			gl.glLoadIdentity();
			gl.glTranslatef(  mBg_X+bgOffsetX,    mBg_Y+bgOffsetY, mBg_D);
			
			
			//BG는 z축을 -100에서 그리게 된다.
			mBg.draw( gl, m_TexIndex[0]);
			checkGlError(gl,"mBg.draw()");
			
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			
			//젤리 텍스쳐는 첫 프레임 이후에 한 번만 로딩한다
			if(!mIsFirstFrame)
				initJellyTextures(gl);
			
			//jelly가 초기화 되었을때만 animation.
			if(mIsInitJellyTexture){
				for(int i=0; i<mJellys.length; i++){
					
					gl.glLoadIdentity();
					//그려야 할 애니메이션의 위치를 정한다.
					mJellys[i].setAnimationData(
							jellyOffset,
							mJellys[i].mX, mJellys[i].mY,
							horizontalMode,
							mIsOffsetChanged);
					
					//<Translate Event>
					transX[i] = (mJellys[i].mX + mJellys[i].getPosition().getX());
					transY[i] = (mJellys[i].mY + mJellys[i].getPosition().getY());
					gl.glTranslatef( transX[i], transY[i], mJellys[i].mDepth);
					
				
					//텍스쳐 알파지정!
					gl.glColor4f(1f, 1f, 1f, mJellys[i].mOpacity );
					
					//<Scale Event>
					gl.glScalef( mJellys[i].mScale, mJellys[i].mScale, 1);

					//<Rotation Event> z축 기준 회전
					gl.glRotatef(mJellys[i].mRotate, 0,0,1);
					//<Draw>
					mJellys[i].draw( gl, m_JellyTexIndex[mJellys[i].mResourceId - 1]);
					checkGlError(gl, "mJelly.draw()");
					
					gl.glColor4f(1f, 1f, 1f, 1f );
					
					//<Glow Draw> 여기서 광원효과를 그리게 된다
					if( mJellys[i].getGlow() && mJellys[i].mOpacity>=0.5f){
						
						// Post-increment gives frames 0 to 9 a fade-in and 10 to 99 a fade-out. At
						// 100 mFrame is set to -1, so the next glow starts again at 0. A glow
						// advances only while the jelly's opacity is at least 0.5.
						int glowFrame = mJellyGlows[i].mFrame++;
						if(glowFrame<100){
							if(glowFrame<10){
								mJellyGlows[i].mOpacity = GLES10Particle.fadeInOpacity(0.1f, glowFrame);
							}
							else{
								mJellyGlows[i].mOpacity = GLES10Particle.fadeOutOpacity(1f, 100, glowFrame);
								}
						}	
						else{
							//광원이 끝나면 초기 상태로 되돌린다
							mJellyGlows[i].mOpacity = 0f;
							mJellyGlows[i].mFrame = -1;
							mJellys[i].setGlow( false );}
						
						gl.glColor4f( 1f, 1f, 1f, mJellyGlows[i].mOpacity );
						
						// m_JellyTexIndex[k] holds mResource[k+1]. A glow id of 1 reads
						// m_JellyTexIndex[7], which is mResource[8].
						mJellyGlows[i].draw( gl, m_JellyTexIndex[mJellys[i].getGlowId() + 6]);
						checkGlError(gl, "mJellyGlows["+i+"].draw()");
						gl.glColor4f( 1f, 1f, 1f, 1f );
					}
					
					
				}
			}
		
			//입자를 그린다
			for(int i=0; i<mParticles.length; i++){
				mParticles[i].setAnimationData();
				
				gl.glLoadIdentity();
				// Particles move at 0.8 of their X parallax offset, so they shift less than their
				// full offset.
				gl.glTranslatef( mParticles[i].mX + particleOffsetX*0.8f,  mParticles[i].mY + particleOffsetY, mParticles[i].mDepth);
			
									
				gl.glColor4f(1f, 1f, 1f, mParticles[i].mOpacity );
				
				gl.glScalef( mParticles[i].mScale, mParticles[i].mScale, 1);
				
				//입자는 회전하지 않는다.
				mParticles[i].draw( gl, m_TexIndex[1] );
				
				gl.glColor4f(1f, 1f, 1f, 1f );
				checkGlError(gl,"mParticles.draw()");
			}
			
			// A parallax change is passed to the jellies for exactly one frame.
			mIsOffsetChanged = false;
			
			mIsFirstFrame = false;
			
			gl.glDisable(GL10.GL_BLEND);
		}
	}

	
	/**
	 * 스테이지의 카메라 영점 설정과 vertex 생성.
	 * PROJECTION_W, PROJECTION_H 값을 기준으로 설정.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		// In portrait, 1080x1920 gives ratio 1.5, projection 720x1280 and centerOffsetX
		// (800-720)/2 = 40. In landscape, 1920x1080 gives ratio 1.5, projection 1280x720 and
		// centerOffsetY 40.
		float    oPROJECTION_W = PROJECTION_W;
		float    oPROJECTION_H = PROJECTION_H - SCREEN_INDI;
		float    centerOffsetY = 0, centerOffsetX = 0;
		
		if(width<height)horizontalMode = false;
		else horizontalMode = true;
		
		if(horizontalMode){
			ratio = width/PROJECTION_H;
			
			if(width==PROJECTION_H)oPROJECTION_W = width;
			else oPROJECTION_W = width/ratio;
			
			if(height==PROJECTION_W)oPROJECTION_H = height;
			else oPROJECTION_H = height/ratio;
			
			centerOffsetX = 0;
			centerOffsetY = (PROJECTION_W - oPROJECTION_H)/2;
		}
		else{			
			ratio = height/PROJECTION_H;
			if(width==PROJECTION_W)oPROJECTION_W = width;
			else oPROJECTION_W = width/ratio;
			
			if(height==PROJECTION_H)oPROJECTION_H = height;
			else oPROJECTION_H = height/ratio;
			
			centerOffsetY = 0;
			centerOffsetX = (PROJECTION_W - oPROJECTION_W )/2;				
		}

		// Kept in pixels so that touch Y can be flipped against the bottom-left ortho origin.
		mHeight = height;
		
		//화면 사이즈에 맞춘 녀석들의 위치와 사이즈를 업데이트 해주장
		initObjectsData(horizontalMode);
		
		boolean bReset = false;
		//프리뷰거나 아직 아무것도 생성안되었을 떄 컨디션
		if(mIsPreview || !mIsInit ){
			if( !isCanceled ){
				
				{
					//set Texture
					initTextures(gl);
					bReset = true;
					if(!mIsInit) mIsInit = true;
				}
			}
			else return;
		}
		
		//<Rendering Init.>
		mBg.init( gl, mIsPreview, horizontalMode ,mBg_W, mBg_H);	
		for(int i=0; i<mJellys.length; i++){
			mJellys[i].init( gl, mIsPreview, horizontalMode, mJelly_W, mJelly_H, bReset );
			mJellyGlows[i].init( gl,mIsPreview, horizontalMode, mJelly_W, mJelly_H);
		}
		for(int i=0; i<mParticles.length; i++){
			mParticles[i].init( gl,mIsPreview, horizontalMode,mParticle_W, mParticle_H, bReset);
		}
		//관련 초기화가 끝난 후 카메라 조정 (ortho 투영)
		
		
		//x, y, width, height
		gl.glViewport( 0, 0, width, height);
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glTranslatef(centerOffsetX, centerOffsetY, 0);
			
		gl.glLoadIdentity();
		// Origin is at the bottom-left with Y up. Eye-space depths from -10000 to 10 are visible,
		// which includes the background at -100.
		gl.glOrthof( 0, oPROJECTION_W, 0, oPROJECTION_H, -10, 10000 );
		
		setParallax( offsetX, offsetY );
	}
	
	
	/**
	 * 객체 소멸시 호출.
	 * */
	public void GLDestroy(GL10 gl) {
		if(!mIsPreview)
			mIsInit = true;
		
		mBg.release( gl, mIsPreview );
		for(int i=0; i<mJellys.length; i++){
			mJellys[i].release( gl, mIsPreview );
			mJellyGlows[i].release( gl, mIsPreview );		//얘도 소멸시켜주어야 한다!
		}
		for(int i=0; i<mParticles.length; i++)
			mParticles[i].release( gl, mIsPreview );
		
	}

	/**
	 * 화면이 새로 생성될 때.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		//초기 배경색 지정
		gl.glClearColor(0f, 0f, 0f, 1f);
		
		//객체 뒤쪽 면은 그리지 않는다.
		gl.glEnable(GL10.GL_CULL_FACE);
		
		//텍스쳐의 사용을 활성화
		gl.glEnable(GL10.GL_TEXTURE_2D);
			
		//정점의 색을 고려하여 다각형을 채색
		gl.glShadeModel(GL10.GL_SMOOTH);
		
		//깊이 테스트
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glClearDepthf(1f);
		// LEQUAL lets a fragment at the same depth as an earlier one still be drawn.
		gl.glDepthFunc(GL10.GL_LEQUAL);
	}
	
	
	/**
	 * <pre>
	 * GL ES에 어떠한 오류가 있는지 로그로 확인한다
	 * </pre>
	 */
	private void checkGlError(GL10 gl, String op) {
		int error; 
		// glGetError reports one flag per call, so this loop drains all of them.
		while ((error = gl.glGetError()) != GL10.GL_NO_ERROR) { 
			Log.e("GLES10Renderer", op + ": glError " + error); 
		} 
	}
	
	
	private int[] m_TexIndex;
	private int[] m_JellyTexIndex;
	private boolean isCanceled = false;
	
	
	//Texture 로딩 (배경, 입자)
	boolean initTextures(GL10 gl){
		// Slot 0 is the background (mResource[0], uploaded through GLUtils). Slot 1 is the
		// particle (mResource[10], repacked with alpha). A preview comes here on every surface
		// change, so the names made last time are freed first.
		if(m_TexIndex != null) gl.glDeleteTextures(m_TexIndex.length, m_TexIndex, 0);
		m_TexIndex = new int[2];
		gl.glGenTextures(2, m_TexIndex, 0);					//각 텍스쳐 오브젝트의 이름이 생성됨.
		
		for(int i=0; i<m_TexIndex.length && !isCanceled; i++){
		
			//텍스쳐 타겟에다 텍스쳐를 바인딩할 수 있다.
			gl.glBindTexture( GL10.GL_TEXTURE_2D, m_TexIndex[i]);
		
			if(i==0){
				//배경
				setTexImage2D( gl, mContext, false, mResource[0]);
			}
			else{
				//입자
				setTexImage2D( gl, mContext, true, mResource[10]);
				
			}
			
			gl.glTexParameterf(	GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(	GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(	GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(	GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		}
		
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		
		return true;
	}
	
	boolean initJellyTextures(GL10 gl){
		if( !mIsInitJellyTexture ){
			
			// 11 resources minus 2 gives 9 textures for mResource[1] to mResource[9]. The particle
			// at index 10 is never reached here.
			int nItems = mResource.length - m_TexIndex.length;
			
			m_JellyTexIndex = new int[nItems];
			gl.glGenTextures( nItems, m_JellyTexIndex, 0 );
			for(int i=0; i<nItems; i++){
				// A cancel here returns false and leaves mIsInitJellyTexture false.
				if(isCanceled) return false;
				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, m_JellyTexIndex[i]);
				setTexImage2D( gl, mContext, true, mResource[i+1]);	
				
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
			}
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			
			mIsInitJellyTexture = true;
			return true;
		}
		else{
			return true;
		}
	}

	
	//텍스쳐 관련 리소스 파일은 여기에 입력해야 한다!
	private static int mResource[] = {
		R.raw.bg,
		R.raw.bubble_1,
		R.raw.bubble_1_blur1,
		R.raw.bubble_1_blur2,
		R.raw.bubble_4,
		R.raw.bubble_4_blur1,
		R.raw.bubble_4_blur2,
		R.raw.bubble_press,
		R.raw.bubble_press_blur1,
		R.raw.bubble_press_blur2,
		R.raw.particle
	};


	/**
	 * Zeroes every parallax offset and picks the portrait or landscape background layout. Sizes
	 * are in projection units.
	 */
	private void initObjectsData(boolean hor){
		//미리 초기화 해야할 값들을 선언하다.
		F_glowSet = false;
		jellyOffset = 0;
		bgOffsetX = 0;
		bgOffsetY = 0;
		particleOffsetX = 0;
		particleOffsetY = 0;
		
		if(!hor){
			mBg_W = BG.WIDTH;
			mBg_H = BG.HEIGHT;
			mBg_X = BG.X;
			mBg_Y = BG.Y;
			mBg_D = -100f;
		}else{
			mBg_W = BG_H.WIDTH;
			mBg_H = BG_H.HEIGHT;
			mBg_X = BG_H.X;
			mBg_Y = BG_H.Y;
			mBg_D = -100f;
		}
		
		
		mParticle_W = 20f;
		mParticle_H = 20f;
		
		mJelly_W = 250f;
		mJelly_H = 250f;
	}

	/**
	 * These constants are fixed when the class is first loaded. A later change to STAGE_W or
	 * STAGE_H does not reach them. With 1280x1280 the centre is (640, 640).
	 */
	static class BG{
		public static final float WIDTH = STAGE_W;
		public static final float HEIGHT = STAGE_H;
		public static final float X = WIDTH/2;
		public static final float Y = HEIGHT/2; 
	}
	static class BG_H{
		public static final float WIDTH = STAGE_W;
		public static final float HEIGHT = STAGE_H;
		public static final float X = WIDTH/2;
		public static final float Y = HEIGHT/2; 
	}
	
	private float[] transX = new float[0];
	private float[] transY = new float[0];
	
	//터치 이벤트가 발생했을 때 위치값을 비율에 맞춰 처리한다
	public void onTouchEvent( MotionEvent evt ){
		
		// Converts screen pixels to projection units with the same ratio that onSurfaceChanged
		// used.
		float x = evt.getX()/ratio, y = evt.getY()/ratio;
		switch( evt.getAction() ){
		case MotionEvent.ACTION_DOWN:
			mIsTouchDown = true;
			setJellyGlow( 0, x, y );
			break;
			
		case MotionEvent.ACTION_MOVE:			
			// Cleared on move and up, so the next touch-down can light one jelly again.
			F_glowSet = false;
			mIsTouchDown = true;
			setJellyGlow( 1, x, y );
			break;
			
		case MotionEvent.ACTION_UP:			
			F_glowSet = false;
			mIsTouchDown = false;
			break;
		}
	}
	
	
	private void setJellyGlow(int moveEvent, float x, float y){
		float rect;
		float cW, cH;
		
		//moveEvent 0 == 터치 다운 일 경우에는 1개만 광원을 켠다
		if(moveEvent==0){
			for(int i=0; i<mJellys.length; i++){
				rect = mJelly_W * mJellys[i].mScale;
				cW = x - (transX[i] - rect/2);	//canvas 상의 x
				cH = ((mHeight/ratio) - y) - (transY[i] - rect/2);		//canvas 상의 y
				
				if(cW <= rect && cW >=0 && cH <= rect && cH >= 0 && !F_glowSet){
					//젤리 터치!
					F_glowSet = true;
					mJellys[i].setGlow( true );
				}
				else if(!mJellys[i].getGlow()){
					mJellys[i].setGlow( false );
				}
			}
		}
		//움직임
		else{
			for(int i=0; i<mJellys.length; i++){
				rect = mJelly_W * mJellys[i].mScale;
				cW = x - (transX[i] - rect/2);	//canvas 상의 x
				cH = ((mHeight/ratio) - y) - (transY[i] - rect/2);		//canvas 상의 y
				
				if(cW <= rect && cW >=0 && cH <= rect && cH >= 0){
					mJellys[i].setGlow( true );
				}
							
			}
		}
		
	
	}
	
	public void setParallax(float xOffset, float yOffset){
		mIsOffsetChanged = true;
		offsetX = xOffset;
		offsetY = yOffset;
		
		if(!mIsTouchDown)	mIsOffsetChanged = true;
		
		if(!horizontalMode){
			// In portrait with offsetX 0.5, bgOffsetX = -0.5 * (1280-800) = -240. bgOffsetY is 0
			// here because STAGE_H equals PROJECTION_H.
			bgOffsetX = -offsetX * (STAGE_W - PROJECTION_W); 
			bgOffsetY = (offsetY-1) * (STAGE_H - PROJECTION_H);
			// Jellies move at half the background's horizontal parallax.
			jellyOffset = bgOffsetX * 0.5f;
			
			particleOffsetX = -offsetX * 400;
			particleOffsetY = bgOffsetY ;
		}
		else{			
			// In landscape, STAGE_W equals PROJECTION_H, so only the vertical offset moves.
			// offsetY 0 gives -480.
			bgOffsetX = -offsetX * (STAGE_W - PROJECTION_H); 
			bgOffsetY = (offsetY-1) * (STAGE_H - PROJECTION_W);		
			jellyOffset = bgOffsetX * 0.5f;
			
			particleOffsetX = -offsetX * 800;
			particleOffsetY = bgOffsetY ;
			
		}	
	}
	
	
	/**
	 * Binds nothing itself, so the caller must bind the target texture first. With usingAlpha,
	 * each ARGB int is repacked as R,G,B,A bytes, so 0x80FF0000 becomes FF 00 00 80. The buffer
	 * holds w*h*4 bytes.
	 */
	public static void setTexImage2D(GL10 gl, Context context, boolean usingAlpha, int resourceId){
		
		InputStream is = context.getResources().openRawResource(resourceId);
		Bitmap bitmap = null;
		
		try{
			bitmap = BitmapFactory.decodeStream( is);
			if(usingAlpha){
				//ARGB 픽셀을 RGBA 바이트 순서로 변환
				
				int w = bitmap.getWidth();
			    int h = bitmap.getHeight();

			    int[] pixels = new int[w * h];
			    bitmap.getPixels( pixels, 0, w, 0, 0, w, h );
			    
			    byte[] pixBuffer = new byte[pixels.length*4];
			    int ix = 0;
			    for(int k= 0 ; k < pixels.length; k++)
			    {
			        int v = pixels[k];
			        pixBuffer[ix++] = (byte)((v >> 16) & 0xff);
			        pixBuffer[ix++] = (byte)((v >> 8) & 0xff);
			        pixBuffer[ix++]  = (byte)(v & 0xff);
			        pixBuffer[ix++] = (byte)((v >> 24) & 0xff);
			    }
			    ByteBuffer byteBuffer = ByteBuffer.wrap(pixBuffer);

			    gl.glTexImage2D(
			    		GL10.GL_TEXTURE_2D,		//Texture
	        			0,						//Level of detail
	        			GL10.GL_RGBA,			//Internal Format
	        			bitmap.getWidth(),		//width
	        			bitmap.getHeight(),		//height
	        			0,						//Border
	        			GL10.GL_RGBA,				//Format
	        			GL10.GL_UNSIGNED_BYTE,	//Type
	        			byteBuffer				//Texture Data(byte buffer)
	        			);
			}
			else{
		        	GLUtils.texImage2D(
		    				GL10.GL_TEXTURE_2D,
		    				0,
		    				bitmap,
		    				0);
			}
		}
		finally{
			// Runs even if decoding or upload throws. The bitmap is recycled only after
			// glTexImage2D has taken its data.
			if(bitmap!=null)bitmap.recycle();
		  	try{
		  		is.close();
		  	}
		  	catch(IOException e){
		  	  e.printStackTrace();
		  	}
		}
	}
	
	public void cancel(){
		isCanceled  = true;
	}
	
	
}
