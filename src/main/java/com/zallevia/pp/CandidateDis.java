/*
 * Holds one photo's angle and its angular distance from a reference, ordered by that distance so a
 * sorted list puts the nearest photo first; isInXRange tests whether a screen point lies on that
 * photo's projected board.
 */
package com.zallevia.pp;

public class CandidateDis implements Comparable<CandidateDis> {
	float currAngleSpan;//当前的差值角
	float currAngle;//当前照片的角度
	int index;//该照片在数组中的索引位置
	public CandidateDis(float currAngleSpan, float currAngle, int index)
	{
		this.currAngleSpan = currAngleSpan;
		this.currAngle = currAngle;
		this.index = index;
	}
	@Override
	public int compareTo(CandidateDis another) {
		int ret = 0;
		if(this.currAngleSpan < another.currAngleSpan)
		{
			ret = -1;
		}
		else if(this.currAngleSpan == another.currAngleSpan)
		{
			ret = 0;
		}
		else if(this.currAngleSpan > another.currAngleSpan)
		{
			ret = 1;
		}
		return ret;
	}
	public boolean isInXRange(float actualX, float actualY){
		//实际上就是算出该照片前后左右的坐标，最后求解包裹该照片的X范围
		double xn = Board.length * Math.cos(Math.toRadians(currAngle));
		double xw = (Board.length + Board.width) * Math.cos(Math.toRadians(currAngle));
		
		double zn = -Board.length * Math.sin(Math.toRadians(currAngle)) + Constant.CENTER_Z;
		double zw = -(Board.length + Board.width) * Math.sin(Math.toRadians(currAngle)) + Constant.CENTER_Z;
		
		// The points are projected onto the near plane as x' = -NEAR·x/z; at 90°, zn = -83 and zw
		// = -103 with x ≈ 0, so both project near 0.
		double proj_xn = -Constant.NEAR * xn / zn;
		double proj_xw = -Constant.NEAR * xw / zw;
	
		double xmax = Math.max(proj_xn, proj_xw);
		double xmin = Math.min(proj_xn, proj_xw);
		//不仅大于X的左范围边界，还要判断Y-上边界
		double k = actualX/ Constant.NEAR;
		double p = xn / (zn - Constant.CENTER_Z);	
		double zq = Constant.CENTER_Z * p / (p+k);
		double xq = -k * zq;
		   
		double oa = Math.sqrt(actualX*actualX + Constant.NEAR*Constant.NEAR);
		double ob = Math.sqrt(xq*xq + zq*zq);
		double yq = Board.height * oa / ob;
		
		return actualX < xmax && actualX > xmin && actualY > -yq && actualY < yq;
	}
}
