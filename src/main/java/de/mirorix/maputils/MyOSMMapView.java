/*
 * osmdroid map view that offers two custom tile sources, one for summer and one for winter, as
 * well as the standard Mapnik tiles. setWinterMap and setOSMMap swap the tile source, and
 * setWinterMap also writes the shared static map mode in OpenStreetMap. Each draw compares the
 * zoom level with the last one seen, to refresh the scale in the OpenStreetMap activity, and
 * re-applies the layout of a registered balloon view.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import de.mirorix.alpregio.Oy_Mittelberg.OpenStreetMap;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;

public class MyOSMMapView extends MapView{
	
	public static final String OATileSourceName = "OutdoorActiveSummer";
	public static final String OAWinterTileSourceName = "OutdoorActiveWinter";
	/**
	 * Base URLs for the summer tiles, all handed to the XYTileSource.
	 */
	public static final String[] OATileSourceBaseUrl = new String[] {"http://s0.tiles.example/mobile/map/", "http://s1.tiles.example/mobile/map/", "http://s2.tiles.example/mobile/map/", "http://s3.tiles.example/mobile/map/" };
	public static final String[] OAWinterTileSourceBaseUrl = new String[] {"http://s0.tiles.example/winter/snow/", "http://s1.tiles.example/winter/snow/", "http://s2.tiles.example/winter/snow/", "http://s3.tiles.example/winter/snow/" };
	private XYTileSource OATileSource;
	private XYTileSource OAWinterTileSource;
	private OpenStreetMap parent;
	private int oldZoomLevel = -1;
	private BalloonOverlayView balloonView;

	
	public MyOSMMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is cast to OpenStreetMap and later used for scale updates, so the view must
		// be created inside that activity.
		parent = (OpenStreetMap) context;
		// Summer tiles cover zoom 10 to 17 and winter tiles 10 to 16, both as 256-pixel PNG tiles;
		// the view starts with the summer source.
		OATileSource = new XYTileSource("OutdoorActiveSummer", ResourceProxy.string.online_mode, 10, 17, 256, ".png", OATileSourceBaseUrl);
		OAWinterTileSource = new XYTileSource("OutdoorActiveWinter", ResourceProxy.string.online_mode, 10, 16, 256, ".png", OAWinterTileSourceBaseUrl);

		setTileSource(OATileSource);		
	}
	
	/**
	 * Set by OSMBalloonItemizedOverlay when it builds its balloon, so that dispatchDraw can keep
	 * the balloon placed.
	 */
	public void setBalloonViewPointer(BalloonOverlayView balloonView){
		this.balloonView = balloonView;
	}
	
	public void setWinterMap(boolean set){
		if(set){
			this.setTileSource(OAWinterTileSource);
			// CURRENT_MAPMODE is a static shared across instances.
			OpenStreetMap.CURRENT_MAPMODE = OpenStreetMap.MAPMODE_WINTER;
		}else{
			setTileSource(OATileSource);
			OpenStreetMap.CURRENT_MAPMODE = OpenStreetMap.MAPMODE_SUMMER;
		}
	}
	
	public boolean isWinterMap(){
		// This check works only while the name given to the winter XYTileSource matches
		// OAWinterTileSourceName.
		return getTileProvider().getTileSource().name().equals(OAWinterTileSourceName);
	}
	
	/**
	 * Turning Mapnik off always goes back to summer tiles, and the static map mode is left as it
	 * was.
	 */
	public void setOSMMap(boolean set){
		if(set){
			setTileSource(TileSourceFactory.MAPNIK);
		}else{
			setTileSource(OATileSource);
		}
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		   super.dispatchDraw(canvas);
		   if( this.getZoomLevel() != oldZoomLevel){
				oldZoomLevel = this.getZoomLevel();
				parent.calculateAndsetMapScale();
			}
		   if (balloonView != null) { 
		     // Setting the balloon's own layout params again makes it lay out anew, so it follows
		     // its anchor point as the map pans or zooms.
		     balloonView.setLayoutParams(balloonView.getLayoutParams());
		   }
	}
	

}
