/*
 * Builds one flat textured rectangle and draws it with GL10 client-side arrays. The constructor
 * fills two direct, native-order float buffers: six xyz vertices that form two triangles, and six
 * matching uv pairs. drawSelf points GL at these buffers, binds the texture it is given and draws.
 * It then turns off the texture and array states it turned on, so later draws start clean.
 */
package com.zallevia.pp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Board {
	private FloatBuffer mVertexBuffer;//顶点坐标数据缓冲
	private FloatBuffer mTextureBuffer;//顶点纹理数据缓冲
	int vCount = 0;//顶点数量
	/**
	 * The quad spans x from length to length + width (3 to 23) and y from -height to height (-7.5
	 * to 7.5), at z = 0.
	 */
	public static final float length = 3;
	public static final float width = 20;
	public static final float height = 7.5f;
	public Board() {
		//初始化顶点坐标数据				 
		vCount = 6;
		float vertices[] = new float[]
		{
			length, height, 0,
			length, -height, 0,
			length + width, height, 0,

			length + width, height, 0,
			length, -height, 0,
			length + width, -height, 0,
		};	
			
		//创建顶点坐标数据缓冲	
		//vertices.length*4是因为一个浮点数对应四个字节
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
		vbb.order(ByteOrder.nativeOrder());//设置字节顺序为nativeOrder
		mVertexBuffer = vbb.asFloatBuffer();	
		mVertexBuffer.put(vertices);//向缓冲区中放入顶点坐标数据
		mVertexBuffer.position(0);//设置缓冲区起始位置
		
		//顶点纹理坐标数据的初始化================begin============================
		float textureCoors[] = new float[]
		{
				0,0,0,1,1,0,
				1,0,0,1,1,1
		};		
		//创建顶点纹理数据坐标数据缓冲
		ByteBuffer cbb = ByteBuffer.allocateDirect(textureCoors.length*4);
		cbb.order(ByteOrder.nativeOrder());
		mTextureBuffer = cbb.asFloatBuffer();
		mTextureBuffer.put(textureCoors);
		mTextureBuffer.position(0);
		//顶点纹理坐标数据的初始化================end============================
	}
	
	public void drawSelf(GL10 gl, int texId)
	{
		
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);	
		//为画笔指定顶点坐标数据
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		
		//顶点纹理数据======================================
		//允许使用纹理	
		gl.glEnable(GL10.GL_TEXTURE_2D);   
		//允许使用纹理坐标数组
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		//为画笔指定纹理坐标数据
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);
		//顶点纹理数据，结束===============================
		
		//绑定纹理ID
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
		//绘制三角形
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vCount); 
		
		//禁止顶点数组的句柄
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);	
		gl.glDisable(GL10.GL_TEXTURE_2D);   
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
