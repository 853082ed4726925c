/*
 * Computes the point reached by travelling dist metres from a start latitude/longitude in degrees
 * along an initial bearing in degrees. It uses the great-circle destination formula and returns
 * latitude then longitude in degrees.
 */
package logging;

public class GeoUtils {
	public static double[] destinationPoint(double[] start, double brng, int dist) {
		// angular distance on a sphere with a radius of 6371 km
		double angularDist = dist / 6371000f;
		brng = (brng)* Math.PI / (180);  

		double[] startRad = new double[2];
		double[] lat2 = new double[2];  
		startRad[0] = start[0]* Math.PI / (180);  
		startRad[1] = start[1]* Math.PI / (180);  

		lat2[0] = Math.asin( Math.sin(startRad[0])* Math.cos(angularDist) +  
				             Math.cos(startRad[0])* Math.sin(angularDist)* Math.cos(brng) );  

		// The longitude is not normalised, so it can fall outside -180..180.
		lat2[1] = startRad[1]+ Math.atan2( Math.sin(brng)* Math.sin(angularDist)* Math.cos(startRad[0]),   
				                        Math.cos(angularDist)- Math.sin(startRad[0])* Math.sin(lat2[0]));  

		lat2[0] = lat2[0]* 180 / Math.PI;  
		lat2[1] = lat2[1]* 180 / Math.PI;  

		return lat2;         
	}  	
}
