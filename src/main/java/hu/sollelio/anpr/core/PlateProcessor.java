package hu.sollelio.anpr.core;

import java.util.Random;
import java.util.Vector;

/**
 * License plate recognition pipeline.
 *
 * The class processes an image (provided via {@link ImageOwner}) and tries to read a plate from it.
 *
 * The class is implemented as a small state machine:
 * - Call {@link #init} to load character samples and reset internal state.
 * - Call {@link #process()} repeatedly until {@link #isFinished()} returns true.
 * - When finished, use {@link #isFinishedWithSuccess()} to check and retrieve {@link #getResult()}.
 *
 * Input/configuration is passed via {@link #init}:
 * - {@link ResourceOwner} provides per-character sample bitmaps.
 * - {@link ImageOwner} provides access to the source image pixels.
 * - {@link Logger} receives log messages for debugging.
 *
 * Internally, processing is staged:
 * 1) grayscale conversion + cropping, optional orientation detection ({@link #ROTATION_AUTO}),
 * 2) contrast stretching and a weighted edge map around the focus point,
 * 3) edge projections to find candidate plate areas,
 * 4) binarization and segmentation of the areas into character candidates,
 * 5) matching of the segmented glyphs against the provided character samples.
 */
public class PlateProcessor
{

  /** Rotation mode: detect orientation from the brightness of the image thirds. */
  public static final int ROTATION_AUTO = 0;
  /** Rotation mode: keep orientation as given by {@link ImageOwner}. */
  public static final int ROTATION_KEEP = 1;
  /** Rotation mode: rotate +90 degrees during preprocessing. */
  public static final int ROTATION_P90 = 2;
  /** Rotation mode: rotate -90 degrees during preprocessing. */
  public static final int ROTATION_M90 = 3;
  /** Rotation mode: rotate 180 degrees during preprocessing. */
  public static final int ROTATION_180 = 4;

  private static final int STATE_ERROR = -1;
  private static final int STATE_GETIMAGE = 0;
  private static final int STATE_SMALLIMAGE = 20;
  private static final int STATE_NORMALIZE = 30;
  private static final int STATE_DIFFERENCE = 40;
  private static final int STATE_PROJECT = 50;
  private static final int STATE_EXTRACT = 60;
  private static final int STATE_CLEANUP = 70;
  private static final int STATE_CONTOUR = 80;
  private static final int STATE_NOISE = 90;
  private static final int STATE_DESKEW = 100;
  private static final int STATE_RECOGNIZE = 110;
  private static final int STATE_MATCH = 120;
  private static final int STATE_DONE = 150;
  
  /**
   * All run data is static, so the class holds one run at a time and init restarts it.
   */
  private static int state = STATE_ERROR;
  private static int success = STATE_ERROR;
  
  /** Fail reason: unknown issue. */
  public static final int FAILREASON_UNKNOWN = -1;
  /** Fail reason: not enough free memory for the working image. */
  public static final int FAILREASON_OUTOFMEM = 0;
  /** Fail reason: preprocessing rejected image due to low contrast / flat grayscale. */
  public static final int FAILREASON_TOOHOMOGEN = 1;
  /** Fail reason: image process took too much time and it has been cancelled. */
  public static final int FAILREASON_TIMEOUT = 2;
  
  public static int failReason = FAILREASON_UNKNOWN;
  
  //resources
  private static Vector samples = null;

 
  /* Debug publication flags. */
  public static final int PUBLICATE_ALL = 65535;
  public static final int PUBLICATE_ORIGINAL = 1;
  public static final int PUBLICATE_CROPPED = 2;
  public static final int PUBLICATE_TRANSFORMED = 4;
  public static final int PUBLICATE_EDGES = 8;
  public static final int PUBLICATE_STATS = 16;
  public static final int PUBLICATE_RECTS = 32;
  public static final int PUBLICATE_AREAS = 64;
  public static final int PUBLICATE_PARTS = 128;
  public static final int PUBLICATE_DIFFERENCES = 256;
  public static final int PUBLICATE_RESULT = 512;
  public static final int PUBLICATE_ERRORS = 32768;
  
  
  //process data
  private static byte[] pixels = null;
  private static byte[] edgeMap = null;
  private static byte[] binaryMap = null;
  private static byte[] binaryBackup = null;
  private static int imageWidth;
  private static int imageHeight;
  private static int cropWidth;
  private static int cropHeight;
  private static int minGray;
  private static int maxGray;
  private static int meanGray;
  private static long topGraySum;
  private static long bottomGraySum;
  private static long leftGraySum;
  private static long rightGraySum;
  private static int maxOffset;
  private static int offsetX;
  private static int offsetY;
  private static int maxVertSum;
  private static int maxHorzSum;
  private static int whiteCount;
  private static int blackCount;
  private static int vertProfile[];
  private static int horzProfile[];
  private static Vector candidateRects;
  private static int candidateIndex;
  private static int regionWidth;
  private static int regionHeight;
  private static Vector segments;
  private static boolean rotated;
  private static String resultBuffer = "";
  public static String finalResult = "";
  /**
   * Background value tried first. It starts at 255 and persists across runs.
   */
  private static int savedPolarity = 255;
  private static int polarity;
  private static int rotationMode;
  
  private static int focusX;
  private static int focusY;
  private static int cropLeft;
  private static int cropTop;
  private static int cropRight;
  private static int cropBottom;
  private static long startTime;
  
  /** Optional sink for human-readable diagnostics (can be null). */
  private static Logger logger = null;

  private static ImageOwner imageSource = null;
  private static String unlockKey = null;
  
  public static void log(Exception e)
  {
    if (logger != null)
    {
      logger.anprLogE(e.getMessage());
    }
  } 

  public static void log(String line)
  {
    if (logger != null)
    {
      logger.anprLogI(line);
    }
  } 

  /**
   * Prepares internal state for a new recognition run.
   *
   * @param sampleOwner optional character sample provider (can be null)
   * @param chars optional character labels, must match {@code ids} length
   * @param ids optional resource ids of the character samples
   * @param imageOwner primary image source (can be null if not provided)
   * @param log optional logging sink (can be null)
   * @param key optional unlock key (controls output scrambling at the end)
   * @param rotationMode initial rotation mode (one of {@link #ROTATION_AUTO}...{@link #ROTATION_180})
   * @param left crop rectangle in % coordinates
   * @param top crop rectangle in % coordinates
   * @param right crop rectangle in % coordinates
   * @param bottom crop rectangle in % coordinates
   * @param x focus point X in % of the image
   * @param y focus point Y in % of the image
   * @return current state ({@link #STATE_GETIMAGE} when an image source is given)
   */
  public static int init(ResourceOwner sampleOwner, String[] chars, int ids[], ImageOwner imageOwner, Logger log, String key,
      int rotationMode, int left, int top, int right, int bottom, int x, int y)
  {
    unlockKey = key;
    logger = log;
    imageSource = imageOwner;
    PlateProcessor.rotationMode = rotationMode;
    cropLeft = left;
    cropTop = top;
    cropRight = right;
    cropBottom = bottom;
    focusX = x;
    focusY = y;
    
    
    if(samples == null)
    {
      samples = new Vector();
    }

    // Samples are replaced only when all three inputs are given with matching lengths; otherwise
    // the previous set stays. Samples reporting isValid false are left out.
    if(chars != null && ids != null && chars.length == ids.length && sampleOwner != null)
    {
      samples.removeAllElements();
      for(int i=0; i<ids.length; i++)
      {
        Sample m;
        if((m = new Sample(sampleOwner, chars[i], ids[i])).isValid())
        {
          samples.add(m);
        }
      }
    }
    
    success = STATE_ERROR;
    failReason = FAILREASON_UNKNOWN;

    if(imageSource != null)
    {
      state = STATE_GETIMAGE;
    }
    else
    {
      state = STATE_ERROR;
    }
    
    resultBuffer = "";
    finalResult = "";
    
    return state;
  }
  
  /**
   * Advances the state machine by one "step". Call this repeatedly until it returns {@link #STATE_DONE}.
   * In case of error it will not throw exception but returns {@link #STATE_DONE} with result success = 0.
   * 
   */
  public static int process(){
    log("PlateProcessor.process() started. State = "+state);
    long stamp = System.currentTimeMillis();

    try {
      switch(state){
        case STATE_GETIMAGE:{
          {
            startTime = System.currentTimeMillis();
            
            imageWidth = imageSource != null ? imageSource.getImageWidth() : 0;
            imageHeight = imageSource != null ? imageSource.getImageHeight() : 0;

            long needed;
            int xSrc;
            int ySrc;

            //cropping image
            if(cropLeft == -1 || cropTop == -1 || cropRight == -1 || cropBottom == -1){
              //if no crop area has been set then cropping will be made automatically
              cropWidth = Math.round(imageWidth * .75f);
              cropHeight = Math.round(imageHeight * .75f);
              xSrc = (imageWidth - cropWidth) / 2;
              ySrc = (imageHeight - cropHeight) / 2;

              //default focus point is horizontally centered, at 2/3 of the height
              offsetX = cropWidth/2;
              offsetY = cropHeight*2/3;
            }else{
              //crop area is defined by 2 points in % form
              cropWidth = imageWidth*(cropRight - cropLeft)/100;
              cropHeight = imageHeight*(cropBottom - cropTop)/100;
              xSrc = imageWidth*cropLeft / 100;
              ySrc = imageHeight*cropTop / 100;

              //focus point also in % form
              offsetX = imageWidth*(focusX-cropLeft)/100;
              offsetY = imageHeight*(focusY-cropTop)/100;

            }

            // About 1.15 bytes per cropped pixel. Example: 480x360 needs 198720.
            needed = cropWidth * cropHeight*115 / 100; //15% extra  safety

            //if there is not enough memory, allocate and drop a large block and request a garbage collection
            long freeMemory = Runtime.getRuntime().freeMemory();
            // Allocating 85% of the reported free memory makes the collector reclaim what it can
            // before the second check. The array is dropped at once.
            if(freeMemory < needed){
              byte[] tmpArray = new byte[(int)(freeMemory*85/100)];
              tmpArray[0]=1; 
              Runtime.getRuntime().gc();
            }

            if(Runtime.getRuntime().freeMemory() > needed){

              //this is our gray prescaled image. We will work with this through the process
              pixels = new byte[cropWidth * cropHeight];

              //rgb image part with selected size 
              int rgbPart[] = new int[cropWidth];

              maxOffset = 0;
              minGray = 256;
              maxGray= -1;
              meanGray = 0;

              //gray sums of the top, bottom, left and right thirds, collected only while rotationMode == ROTATION_AUTO
              topGraySum=0;
              bottomGraySum=0;
              leftGraySum=0;
              rightGraySum=0;

              for(int row=0; row<cropHeight; row++){
            	imageSource.getImagePixels(rgbPart, xSrc, ySrc+row, cropWidth, 1, imageWidth, 0);
        
                int pixVal;
                int grey;
                int index = row*cropWidth;
                //one by one from RGB to Grey conversion
                for(int p = 0; p< cropWidth; p++){
                    pixVal = rgbPart[p]; //3 colours packed into one integer
                    //mean of RGB, keeping only the upper 5 bits
                    grey = (((pixVal>>16)&255) + ((pixVal>>8)&255) + (pixVal&255) ) / 3;
                    // Keeps the upper 5 bits, so only 32 gray levels exist. Example: 207 becomes
                    // 200.
                    grey = grey & 0xF8;
                    meanGray += grey;

                    maxGray = grey > maxGray ? grey : maxGray;
                    minGray = grey < minGray ? grey : minGray;

                    pixels[index++] = (byte)grey;
                    
                    //sums for detecting orientation of image under AUTO mode 
                    if(rotationMode == ROTATION_AUTO){
                      // The middle third of rows and columns is not summed. The strict > leaves
                      // out the first row after it. Example: height 300 sums rows 0..99 and
                      // 201..299.
                      if(row<cropHeight/3){
                          topGraySum+=grey;
                      }else if(row>cropHeight-cropHeight/3){
                          bottomGraySum+=grey;
                      }
                      
                      if(p<cropWidth/3){
                          leftGraySum+=grey;
                      }else if(p>cropWidth-cropWidth/3){
                          rightGraySum+=grey;
                      }
                    }
                }
              }

              // A crop of zero pixels throws here; the catch below ends the run with success 0.
              meanGray = meanGray / (cropWidth*cropHeight);

              //drop image to free memory: we work with our prescaled image from now on
              imageSource = null;   
              Runtime.getRuntime().gc();             
              state = STATE_SMALLIMAGE;
            }else{
              state = STATE_DONE;
              success = 0;
          	  failReason = FAILREASON_OUTOFMEM;
            }
          }    
          break;
        }  
        case STATE_SMALLIMAGE:{             
          //here we can check the contrast of the image to drop early on homogen images
          boolean homogen = false;
          
          // A usable image needs at least 96 levels between its extremes and a mean at least 24
          // levels from each of them.
          if(Math.abs(maxGray - minGray)<96){
            //require at least 96 gray levels between the extremes
            homogen = true;
          }else if(Math.abs(meanGray - minGray)<24){
            homogen = true;
          }else if(Math.abs(maxGray - meanGray)<24){
            homogen =true;
          }

          if(!homogen){
        	//now detect if the image has been turned 90 or 180 degrees
        	if(rotationMode == ROTATION_AUTO){
        		rotationMode = ROTATION_KEEP;
        		
        		// Auto mode is resolved once into a concrete mode. One side must be more than
        		// twice as bright as the other to turn 90 degrees; the bottom third must be more
        		// than three times the top for 180.
        		if(Math.abs(leftGraySum - rightGraySum) > Math.abs(topGraySum - bottomGraySum)){
        			//vertical image
        			if(leftGraySum > (rightGraySum << 1)){
        				rotationMode = ROTATION_P90;
        			}else if(rightGraySum > (leftGraySum << 1)){
        				rotationMode = ROTATION_M90;
        			}
        		}else{
        			//horizontal image
        			if(bottomGraySum > (topGraySum * 3)){
        				rotationMode = ROTATION_180;
        			}
        		}
        	}  
        	  
        	//do the rotation based on rotationMode
        	if(rotationMode == ROTATION_P90 || rotationMode == ROTATION_M90){
	        	byte newPixels[] = null;
            try {
              newPixels = new byte[cropHeight * cropWidth];
              int d;
              if(rotationMode == ROTATION_P90){
	              for(int row=0; row<cropHeight; row++){
                  int sPos = row * cropWidth;
	                for(int x=0; x<cropWidth; x++){
	                  //transpose neccessary
	                  newPixels[x*cropHeight + cropHeight - 1 - row] = pixels[sPos++];
	                }
	              }
	              
	              // Focus moves with the pixels: new x = oldHeight - offsetY, new y = offsetX.
	              int tmp = offsetX;
	              offsetX = cropHeight - offsetY;
	              offsetY = tmp;
              }else{
	              for(int row=0; row<cropHeight; row++){
                  int sPos = row * cropWidth;
	                for(int x=0; x<cropWidth; x++){
	                  //transpose neccessary
	                  newPixels[(cropWidth - 1 - x)*cropHeight + row] = pixels[sPos++];
	                }
	              }
	              
	              d = offsetX;
	              offsetX = offsetY;
	              // Mirror of the +90 case: new x = offsetY, new y = oldWidth - offsetX.
	              offsetY = cropWidth - d;
	            }
            } catch (Exception e) {
              log(e);
            }
	
	          if(newPixels != null){
	            //swap 
	            int d = cropWidth;
	            cropWidth = cropHeight;
	            cropHeight = d;
	            pixels = newPixels;
	            Runtime.getRuntime().gc();
	          }
        	}else if(rotationMode == ROTATION_180){

		        	//correct the rotation: every pixel swaps with its point reflection through the centre
		        	for(int row=0; row<(cropHeight+1)/2; row++){
		        		int start1 = row*cropWidth;
		        		int start2 = (cropHeight-row)*cropWidth - 1;
		        		for(int x = 0; x<cropWidth && start1<start2; x++){
		        			byte tmp = pixels[start1];
		        			pixels[start1++] = pixels[start2];
		        			pixels[start2--] = tmp;
		        		}
		        	}
		        	
		        	offsetX = cropWidth - offsetX;
		        	offsetY = cropHeight - offsetY;
        	}
        	
            //redefine dimensions for further operations
            imageWidth = cropWidth;
            imageHeight = cropHeight;
          
            // Search radius in the weighted distance units of the edge step.
            maxOffset = Math.max(offsetX, offsetY);
          
            state = STATE_NORMALIZE;
          }else{
            state = STATE_DONE;
            success = 0;
          	failReason = FAILREASON_TOOHOMOGEN;
          }
          break;
        }  
        case STATE_NORMALIZE:		{
          //meanGray is set to the middle of the gray interval, then the limits are narrowed
          meanGray = (minGray + maxGray)/2;
          int spread = maxGray - minGray;
          minGray = minGray + spread/7;
          maxGray = maxGray - spread/6;
          
          // Keeps range above zero for the divisions in the table.
          if(minGray == maxGray && maxGray < 255){
            maxGray++;
          }else if(minGray == maxGray && minGray > 0){
            minGray--;
          }

          int range = maxGray-minGray;
          
          byte[] lookup = new byte[256];
          
          {
            int e;
            int f;
            for(int d=0; d<256; d++){
              e = d - minGray;

              e = e>=0 ? e: 0;
              //scale to 0..255
              f = (e<<8)-e;
              
              // Maps d to (d-min)*255/range, clipped to 0..255. Example: with 64..180, gray 122
              // becomes 58*255/116 = 127.
              lookup[d] = (byte)((f/range ) < 256 ? (f/range ) : 255);
            }
          }
          
          int p = 0;
          int pos;
          //stretch the gray levels
          for(int row=0; row<imageHeight; row++){
            for(int col=0; col<imageWidth; col++){
              pos = pixels[p]&255;
              pixels[p++] = lookup[pos];
            }
          }
          
          state = STATE_DIFFERENCE; 
          break;		}
        case STATE_DIFFERENCE:		{
          //edge map of the same size as the image
          edgeMap = new byte[imageWidth*imageHeight];
          
          int base = imageWidth;
          int a;
          int d;
          int pos1;
          int pos0;
          
          int[] profileY = new int[imageHeight];
          a = offsetY;
          for(d=0; d<imageHeight; d++){
            //diff is the distance from the row of the focus point
            int diff = a - d;
            diff = diff >= 0 ? diff : -diff;
            //scaled distance of each row from the focus row
            profileY[d] =(diff<<7) / 100;
          }
          
          int[] profileX = new int[imageWidth];
          a = offsetX;
          for(d=0; d<imageWidth; d++){
            //distances for columns as well
            int diff = a - d;
            diff = diff >= 0 ? diff : -diff;
            profileX[d] =(diff<<6) + (diff<<4) ;
            profileX[d] = profileX[d] / 100;
          }         

          // Full weight up to half of maxOffset, then linear fade to 0 at maxOffset. Example:
          // maxOffset 200, d 150 gives 255*50/100 = 127. Distances at or above maxOffset never
          // index this table.
          int[] distanceWeights = new int[maxOffset];
          for(d=0; d<maxOffset; d++){
            //we will multiply with this value for darkening the difference depending of the distance from the focus point
            if(d>maxOffset>>1){
              distanceWeights[d] = 255*(maxOffset - d)/(maxOffset>>1);
            }else{
              distanceWeights[d] = 255;
            }
          }
          
          int edge;
          {
            // Border rows and columns are skipped, so they keep the zero from allocation.
            for(int row=1; row<imageHeight-1; row++){
              pos1 = base + 1;
              for(int col=1; col<imageWidth-1; col++){
                //we must use 3x3 matrix
                a = 0; 
                pos0 = (row-1)*imageWidth + col - 1;
                
                //these multiplications are merged in a for cycle
                for(int y=-1; y<=1; y++){
                  for(int x=-1; x<=1; x++){
                    // The weight x+y forms the kernel -2 -1 0 / -1 0 1 / 0 1 2, a diagonal
                    // gradient.
                    a += (pixels[pos0++]&255) * (x+y);
                  }
                  // pos0 advanced by 3 in the row, so this returns it to the first of the three
                  // columns one row down.
                  pos0+=imageWidth - 3; //next line 
                }
                
                //getting absolute value from a
                a= a<0? -a: a;
                
                //it can theoretically be overrun
                a= a>255? 255: a;  
                
                d = profileX[col] + profileY[row];
                //outside the searching radius the difference will be 0
                if(d >= maxOffset){
                    edge = 0;
                }else{
                  //scale edge values between 0..255 according to the distance from the focus point
                  edge = (a*distanceWeights[d])>>8;  
                }
                
                edgeMap[pos1++] = (byte)edge;
              }
              
              base+=imageWidth;
            }
          }
          
          state = STATE_PROJECT; 
          break;		}
        case STATE_PROJECT:		{
          int edgep;
          int edgen;
          int row;
          int bx;
          int pos;

          maxVertSum = 0;
          int[] vertSums = new int[imageHeight];
          for(row=0; row< imageHeight; row++){
            vertSums[row] = 0;
            pos = row*imageWidth + 1;
            for(bx=1; bx<imageWidth; bx++){
              // Masking with 0xC0 quantizes edge strength to 0, 64, 128 or 192 before
              // differencing. The sign extension of the byte is masked off too.
              edgep = edgeMap[pos-1]&0xC0;
              edgen = edgeMap[pos++]&0xC0;
              // Sum per row of horizontal changes, so rows crossed by many vertical strokes score
              // high; the column sums below work the other way.
              vertSums[row] += Math.abs(edgep - edgen);
            }
            maxVertSum = Math.max(maxVertSum, vertSums[row]);
          } 

          maxHorzSum = 0;
          int[] horzSums = new int[imageWidth];
          for(bx=0; bx<imageWidth; bx++){
            horzSums[bx] = 0;
            pos = bx + imageWidth;
            for(row=1; row<imageHeight; row++){
              edgep = edgeMap[pos - imageWidth]&0xC0;
              edgen = edgeMap[pos]&0xC0;
              horzSums[bx] += Math.abs(edgep - edgen);
              pos+=imageWidth;
            }

            maxHorzSum = Math.max(maxHorzSum, horzSums[bx]);
          } 

          //rasterize verticalSums
          vertProfile = new int[16];
          for(int d=0; d<16; d++){
            vertProfile[d] = 0;
          } 
          int i;
          for(row=0; row<imageHeight; row++){
            // Maps rows to 16 equal bins. Example: height 480, row 300 gives 4800/480 = 10.
            i = (row << 4)/imageHeight;
            vertProfile[i] += vertSums[row];
          }

          horzProfile = new int[16];
          for(int d=0; d<16; d++){
            horzProfile[d] = 0;
          } 
          for(bx=0; bx<imageWidth; bx++){
            i = (bx << 4)/imageWidth;
            horzProfile[i] += horzSums[bx];
          }

          //emphasize local peaks
          int[] tmpVertSums = new int[16];
          // A bin higher than a neighbour gains the difference. Example: 10, 30, 12 gives the
          // middle 30 + 20 + 18 = 68.
          for(int d=0; d<16; d++){
              tmpVertSums[d] = vertProfile[d];

              int difp;
              int difn;

              if(d > 0 && vertProfile[d] > vertProfile[d-1]){
                  difp = vertProfile[d] - vertProfile[d-1];
                  tmpVertSums[d] += Math.abs(difp);
              }

              if(d < 15 && vertProfile[d] > vertProfile[d+1]){
                  difn = vertProfile[d] - vertProfile[d+1];
                  tmpVertSums[d] += Math.abs(difn);
              }
          } 
          vertProfile = tmpVertSums;

          int[] tmpHorzSums = new int[16];
          for(int d=0; d<16; d++){
              tmpHorzSums[d] = horzProfile[d];

              int difp;
              int difn;
              if(d > 0 && horzProfile[d] > horzProfile[d-1]){
                  difp = horzProfile[d] - horzProfile[d-1];
                  tmpHorzSums[d] += Math.abs(difp);
              }

              if(d < 15 && horzProfile[d] > horzProfile[d+1]){
                  difn = horzProfile[d] - horzProfile[d+1];
                  tmpHorzSums[d] += Math.abs(difn);
              }
          }    
          horzProfile = tmpHorzSums;

          maxVertSum = 0;
          for(int d=0; d<16; d++){
            if(vertProfile[d] > maxVertSum){
              maxVertSum = vertProfile[d];
            }
          } 

          maxHorzSum = 0;
          for(int d=0; d<16; d++){
            if(horzProfile[d] > maxHorzSum){
              maxHorzSum = horzProfile[d];
            }
          } 

          int thresh = maxVertSum*45/100; 

          {
            //fill single gaps in the vertical profile
            int[] tmp = new int[16];
            // A bin below 45% of the maximum between two bins at or above it is raised to their
            // mean. The end bins are never changed.
            for(int d=0; d<16; d++){
              if(d==0 || d==15){
                tmp[d] = vertProfile[d];
              }else {
                if( vertProfile[d] < thresh){
                  if(vertProfile[d-1] >= thresh && vertProfile[d+1] >= thresh){
                    tmp[d] = (vertProfile[d-1]+vertProfile[d+1])/2;
                  }else{
                    tmp[d] = vertProfile[d];
                  }
                }else{
                  tmp[d] = vertProfile[d];
                }
              }
            }
            vertProfile = tmp;
          }

          thresh = maxHorzSum*45/100;

          {
            //fill single gaps in the horizontal profile
            int[] tmp = new int[16];
            for(int d=0; d<16; d++){
              if(d==0 || d==15){
                tmp[d] = horzProfile[d];
              }else{
                if( horzProfile[d] < thresh){
                  if(horzProfile[d-1] >= thresh && horzProfile[d+1] >= thresh){
                    tmp[d] = (horzProfile[d-1]+horzProfile[d+1])/2;
                  }else{
                    tmp[d] = horzProfile[d];
                  }
                }else{
                  tmp[d] = horzProfile[d];
                }
              }
            }
            horzProfile = tmp;
          }

          state = STATE_EXTRACT; 
          break;		}
        case STATE_EXTRACT:         {
          //collect at most 6 areas
          candidateRects = new Vector();
          // The maxima were taken after peak emphasis. Gap filling only raises a bin to the mean
          // of two neighbours that are at or above the threshold, so the threshold is still 45% of
          // the largest bin.
          int vertThres = maxVertSum * 45/100;
          int horzThres = maxHorzSum * 45/100;
          int d;
          int vStart = 0;
          boolean vOpen = false, hOpen;
          for(d=0; d<16; d++){
            if(!vOpen){
              if(vertProfile[d] >= vertThres){
                vStart = d;
                vOpen = true;
              }
            }else if(vertProfile[d] < vertThres || d==15){
              int vEnd = vertProfile[d] < vertThres ? d-1: d; //end of vertical open
              vOpen = false; //we close the open

              //calculating horizontal boundaries for this vertical area  
              int hStart = 0; //starting column
              int hEnd; //finishing column
              hOpen = false;
              // Every vertical run is combined with every horizontal run, so one run yields
              // several rectangles.
              for(int b=0; b<16; b++){
                if(!hOpen){
                  if(horzProfile[b] >= horzThres){
                    hStart = b;
                    hOpen = true;
                  }
                }else if(horzProfile[b] < horzThres || b==15){
                  hEnd = horzProfile[b] < horzThres ? b-1: b; //open ended
                  hOpen = false; //we close the open

                  //we found an area in the array as start and end positions 
                  int left,top,right,bottom;

                  //widen the area by one raster step on each side
                  int vTop = vStart>0? vStart-1:0;
                  int vBottom = vEnd<15? vEnd+1:15;
                  hStart = hStart>0?hStart-1:0;
                  hEnd = hEnd<15? hEnd+1:15; 

                  //and these values has to be transformed to image coordinates
                  left = imageWidth*hStart/16;
                  right = imageWidth*(hEnd+1)/16 - 1;
                  top = imageHeight*vTop/16;
                  bottom = imageHeight*(vBottom+1)/16 - 1;

                  // At most 24 Integers, i.e. 6 rectangles, are kept; later ones are dropped.
                  if(candidateRects.size() < 24){
                    candidateRects.add(new Integer(left));
                    candidateRects.add(new Integer(top));
                    candidateRects.add(new Integer(right));
                    candidateRects.add(new Integer(bottom));
                  }
                }
              }
            }
          }

          candidateIndex = 0;
          state = STATE_CLEANUP;
          break;    }
        case STATE_CLEANUP:         {
          if(candidateIndex < candidateRects.size()){

            int left = ((Integer)candidateRects.elementAt(candidateIndex)).intValue();
            int top = ((Integer)candidateRects.elementAt(candidateIndex+1)).intValue();
            int right = ((Integer)candidateRects.elementAt(candidateIndex+2)).intValue();
            int bottom = ((Integer)candidateRects.elementAt(candidateIndex+3)).intValue();

            // Width and height exclude the last column and row of the rectangle.
            regionWidth = right-left;
            regionHeight = bottom-top;

            // Areas of 10 pixels or less on either side are skipped without producing a result
            // entry.
            if(regionWidth>10 && regionHeight>10){
              binaryMap = new byte[regionWidth*regionHeight];
              minGray = 256;
              maxGray= -1;
              meanGray = 0;
              whiteCount = 0;
              blackCount = 0;
              int pos;
              int o = 0; //pointer to the small pic
              for(int row=top; row<bottom; row++){
                pos =left + row*imageWidth;
                for(int col=left; col<right; col++){
                  binaryMap[o] = pixels[pos];

                  int grey = pixels[pos++]&255;

                  if(grey == 255){
                    whiteCount++;
                  }else{
                    blackCount++;
                  }
                  maxGray= Math.max(grey, maxGray);
                  minGray= Math.min(grey, minGray);
                  meanGray += grey;
                  o++;
                }
              }

              meanGray = meanGray / (regionHeight*regionWidth);
              // Threshold is the average of the mean and the mid-range. Example: mean 100, min 0,
              // max 255 give (100 + 127)/2 = 113.
              meanGray = (meanGray + (minGray+maxGray)/2)/2;

              //binarize the area with this threshold
              o = 0;
              for(int row=0; row<regionHeight; row++){
                for(int col=0; col<regionWidth; col++){
                  int grey = binaryMap[o]&255;
                  binaryMap[o++] = grey > meanGray ? (byte)255: (byte)0;
                }
              }

              rotated = false;

              polarity = savedPolarity; 
              state = STATE_CONTOUR;
            }else{
              candidateIndex += 4;
              state = STATE_CLEANUP;
            }
            break;
          }else{
            state = STATE_MATCH;
          }
          break; 		}
        case STATE_CONTOUR:		{
          // Pixels overruled by the filters below get 0 when pixels equal to 255 were at least as
          // many as the others in the grayscale region, else 255. The counts come from the region
          // before binarization.
          int majority = whiteCount >= blackCount ? 0: 255;
          
          // The first filter reads binaryMap and writes pic2, and the second reads pic2 and writes
          // binaryMap, so no pixel sees an already-changed neighbour in the same pass.
          byte pic2[] = new byte[regionWidth*regionHeight];
          int pos = 0;
          {
            int f;
            for(int row=0; row<regionHeight; row++){
              for(int col=0; col<regionWidth; col++){
                f = binaryMap[pos]&255;
                //centre of the 3x3 matrix is examined:
                if(row>0 && col>0 && row<regionHeight-1 && col<regionWidth-1){
                  int d1 = binaryMap[pos-regionWidth]&255;
                  int d2 = binaryMap[pos+regionWidth]&255;
                  int d3 = binaryMap[pos-1]&255;
                  int d4 = binaryMap[pos+1]&255;
                    
                  //opposite neighbours agree with each other but not with f
                  if((d1==d2 && d1!=f) || (d3==d4 && d3!=f)){
                    f = majority;
                  }
                }
                
                pic2[pos++] = (byte)f;
              }
            }
          }
          
          {
            int f;
            pos =0;
            for(int row=0; row<regionHeight; row++){
              for(int col=0; col<regionWidth; col++){
                f = pic2[pos]&255;
                //centre of the 3x3 matrix is examined:
                if(row>0 && col>0 && row<regionHeight-1 && col<regionWidth-1){
                  int d1 = pic2[pos-regionWidth-1]&255;
                  int d2 = pic2[pos-regionWidth]&255;
                  int d3 = pic2[pos-regionWidth+1]&255;
                  int d4 = pic2[pos-1]&255;
                  int d5 = pic2[pos+1]&255;
                  int d6 = pic2[pos+regionWidth-1]&255;
                  int d7 = pic2[pos+regionWidth]&255;
                  int d8 = pic2[pos+regionWidth+1]&255;

                  int count = 0;
                  if(d1 != f) count++;
                  if(d2 != f) count++;
                  if(d3 != f) count++;
                  if(d4 != f) count++;
                  if(d5 != f) count++;
                  if(d6 != f) count++;
                  if(d7 != f) count++;
                  if(d8 != f) count++;
                    
                  //most neighbours differ: invert the pixel
                  if(count>=5){
                    f = f==0? 255: 0;
                  }
                }
                binaryMap[pos++] = (byte)f;
              }
            }
          }
          
          Runtime.getRuntime().gc();
          
          //hold a handler for a clean background
          binaryBackup = binaryMap;

          state = STATE_NOISE;
          break;		}
        case STATE_NOISE:      {
          segments = findCharCandidates(binaryMap, polarity, regionWidth, regionHeight);
          
          cleanSegments(segments);

          state = STATE_DESKEW;
          break; 	
        }
        case STATE_DESKEW:		{
            boolean rotAdjusted = false;
            // Needs at least two boxes, and runs only once per area because rotated is reset only
            // when a new area is loaded.
            if(segments.size() < 8 || rotated){
              
            }else{
              int firstX;
              int firstY;
              int d = 0;
              firstX = ((Integer)segments.elementAt(d++)).intValue();   //=0
              firstY = ((Integer)segments.elementAt(d++)).intValue();  //=1
              d += 2;
              int maxX;
              int maxY;
              maxX = ((Integer)segments.elementAt(d++)).intValue();   //=4
              maxY = ((Integer)segments.elementAt(d++)).intValue();  //=5
              d += 2;

              int xCor; 
              int yCor; 
              boolean end=false;
              // Follows the boxes while their left edge keeps increasing and ends on the last of
              // that run. The slope is measured from the first box to it.
              while(!end && d<segments.size()){
                xCor = ((Integer)segments.elementAt(d++)).intValue();   
                yCor = ((Integer)segments.elementAt(d++)).intValue();  
                if(xCor>maxX){
                  maxX = xCor;
                  maxY = yCor;
                }else{
                  end = true;
                }
                d++; d++;
              }

              double diffY = maxY - firstY; 
              double diffX = maxX - firstX;
              
              // Only small tilts are corrected: diffX must exceed seven times |diffY| (below about
              // 8.1 degrees) and |diffY| must exceed 1. Example: diffY 10, diffX 100 gives atan
              // 0.0997 rad, times 1.1 is 0.1097 rad.
              if(diffX>0 && Math.abs(diffY)>1 && diffX > Math.abs(diffY)*7){
                
                //correct by a small amount
                double magnitude = 1.1;

                double angle = Math.atan(diffY/diffX) * magnitude;
                double xmult = Math.sin(angle);
                double ymult = Math.cos(angle);

                double x0 = regionWidth/2 - regionWidth/2*ymult;
                double y0 = regionHeight/2 - regionHeight/2*ymult;

                double x;
                double y;
                int nx, ny;
                int pos;

                //to a rotated picture
                byte[] origPic = binaryMap;
                byte pic2[] = new byte[origPic.length];
                {
                  int resi = 0;
                  for(int row=0; row<regionHeight; row++){
                    x = x0;
                    y = y0;
                    for(int col=0; col<regionWidth; col++){
                      nx = (int)Math.round(x);
                      ny = (int)Math.round(y);
                      // Source coordinates are clamped, so edge pixels repeat into the corners
                      // uncovered by the rotation.
                      if(nx < 0){
                        nx = 0;
                      }
                      if(nx >= regionWidth){
                        nx = regionWidth - 1;
                      }
                      if(ny < 0){
                        ny = 0;
                      }
                      if(ny >= regionHeight){
                        ny = regionHeight - 1;
                      }

                      pos = nx + regionWidth*ny;
                      pic2[resi++] = origPic[pos];

                      x += ymult;
                      y += xmult;
                    } 

                    //next row where x0 and y0 positions will change
                    x0 -= xmult;
                    y0 += ymult;

                  }
                }
                
                rotAdjusted = true;
                rotated = true; //this can happen only once
                binaryMap = pic2;

                Runtime.getRuntime().gc();
              }
            }

            if(rotAdjusted){
              // A rotated map goes back through contour cleanup and segmentation.
              state = STATE_CONTOUR;
            }else{
              state = STATE_RECOGNIZE;
            }
            break;		}
        case STATE_RECOGNIZE:		{
          // The buffer gathers one entry per tried area and polarity, so the best plate across all
          // attempts so far is picked.
          if(!resultBuffer.equals("")){
        	resultBuffer += "#";
          }
          
          resultBuffer += matchCharacters(segments, binaryMap, regionWidth);
          finalResult = pickBestPlate();
          
          if(isPlausiblePlate(finalResult)){
              // savedPolarity is static and outlives the run, so the next run tries the polarity
              // that worked last first.
              savedPolarity = polarity;
              state = STATE_MATCH;
          }else if(polarity == savedPolarity){
            // Toggles between 0 and 255 and retries segmentation once with the other background on
            // the same binary map.
            polarity = polarity ^ 255;
            // binaryBackup is the same array as binaryMap, not a copy. Restoring works because the
            // steps after the contour step replace binaryMap rather than writing into it.
            binaryMap = binaryBackup;
            state = STATE_NOISE;
          }else{
            //next area
            candidateIndex += 4;
        	state = STATE_CLEANUP;
          }
          
          break; 
        }
        case STATE_MATCH:		{
          if(unlockKey == null || unlockKey.length() == 0 || !unlockKey.equals("UNLOCK_KEY_PLACEHOLDER")){
            //scramble the result when no valid unlock key is given
            if(finalResult != null && finalResult.length() > 1){
              Random rand = new Random();
              // The length never changes, so (length-1)/2 random positions become '*'. Example: 7
              // chars give 3 picks. A position may be hit twice, leaving fewer stars.
              for(int d=0; d<(finalResult.length()-1)/2; d++){
                int randIndex = rand.nextInt(finalResult.length());
                finalResult = (randIndex > 0 ? finalResult.substring(0, randIndex) : "") + "*" +
                    (randIndex < finalResult.length() -1 ? finalResult.substring(randIndex+1, finalResult.length()):"");
              }
            }
          }
          
          //reading is done
          success = 1;
          // Success is set to 1 even when every area was tried without a plausible plate; the
          // result is then empty.
          state = STATE_DONE;
          break; 
        }  
        default:
          break;
      }
      
    } catch (Exception e) {
        // failReason keeps its current value here, usually FAILREASON_UNKNOWN.
        log(e);
  	    state = STATE_DONE;
  	    success = 0;
    }
    
    long stamp2 = System.currentTimeMillis();
    
    // The 40-second limit counts from the start of the image step and is checked only between
    // steps, so a running step is never cut short. In the error state no step runs, so the run
    // ends only here, measured against the last start time set.
    if(state!=STATE_DONE && stamp2 - startTime >= 40*1000){
        //40 sec timeout
  	    state = STATE_DONE;
  	    success = 0;
  	    failReason = FAILREASON_TIMEOUT;
    }
    
    
    log("PlateProcessor.process ended. Time elapsed: "+(stamp2 - stamp)+"ms Next state = "+state);
    // Logger and buffers are released when done. Samples and finalResult stay for the caller and
    // for the next init.
    if(state == STATE_DONE){
        logger = null;
        imageSource = null;
        
        pixels = null;
        edgeMap = null;
        binaryMap = null;
        binaryBackup = null;

        candidateRects = null;

        vertProfile = null;
        horzProfile = null;
        resultBuffer = "";
        
        Runtime.getRuntime().gc();
    }
    
    return state;
  }
  
  /**
   * False before a successful init and after the run is done.
   */
  public static boolean processing(){
	 if(state < 0 || isFinished()){
		 return false;
	 }
	 
	 return true;
  }
  
  public static boolean isFinished(){
      if(state == STATE_DONE){
    	  return true;
      }
      return false;
  }
  
  public static boolean isFinishedWithSuccess(){
	  if(isFinished() && success == 1){
		  return true;
	  }
	  return false;
  }
  
  public static String getResult(){
    return finalResult;
  }
  
  public static int getFailReason(){
	  return failReason;
  }
  
  /**
   * Entries in resultBuffer are "CODE|price" separated by '#'. Empty entries and entries without
   * '|' are skipped. The lowest price under 100 wins and ties keep the earlier entry. Returns ""
   * when nothing qualifies.
   */
  private static String pickBestPlate(){
    //select the result with the lowest mismatch price
    String[] str = resultBuffer.split("#");
    
    int maxval = 100;
    String plate = "";
    
    for(int d=0; d<str.length; d++){
      int a = str[d].indexOf('|');
      String code = "";
      if(a>=0){
        code = str[d].substring(0, a);
      }
      
      int val;
      
      if(!code.equals("") && (val = Integer.parseInt(str[d].substring(a+1))) < maxval){
        plate = code;
        maxval = val;
      }
    }   
    
    return plate; 
  }
  
  private static boolean isPlausiblePlate(String s){
    if(s.length()<5 || s.length()>8 || s.toUpperCase().replace("I", "").equals("")){
      return false;
    }
    return true;
  }
  
  public static int getCurrentState(){
	  return state;
  }
  
  /**
   * Three passes over boxes stored as flat x, y, w, h quadruples. First, a box is dropped when any
   * later box has its top-left or bottom-right corner inside it, edges included. Next, boxes whose
   * larger side is far from the average are dropped. Last, boxes are ordered left to right within
   * a line.
   */
  private static void cleanSegments(Vector charCoords){
    int x,y,w,h, i;

      //eliminate covered areas
      int seg1 = 0;
      int checkedSize = 0;
      while(seg1 < charCoords.size()){
        x = ((Integer)charCoords.elementAt(seg1)).intValue();   
        y = ((Integer)charCoords.elementAt(seg1+1)).intValue();  
        w = ((Integer)charCoords.elementAt(seg1+2)).intValue();   
        h = ((Integer)charCoords.elementAt(seg1+3)).intValue();  

        int xx = x+w-1;
        int yy = y+h-1;
        boolean covered = false;

        //we search for a later area which has a corner inside the actual one
        int seg2 = seg1+4;
        while(seg2 < charCoords.size() && !covered){
          int xx2 = ((Integer)charCoords.elementAt(seg2++)).intValue();   
          int yy2 = ((Integer)charCoords.elementAt(seg2++)).intValue();  
          int ww2 = ((Integer)charCoords.elementAt(seg2++)).intValue();   
          int hh2 = ((Integer)charCoords.elementAt(seg2++)).intValue();  

          int xx22 = xx2+ww2-1;
          int yy22 = yy2+hh2-1;

          if(!covered && (xx2 <  x || xx2 > xx || yy2 < y || yy2 > yy)){

          }else{
            covered = true;
          }

          if(!covered && (xx22 < x || xx22 > xx || yy22 < y || yy22 > yy)){

          }else{
            covered = true;
          }
        }

        if(covered){
          //delete area without advancing the index
          charCoords.removeElementAt(seg1);
          charCoords.removeElementAt(seg1);
          charCoords.removeElementAt(seg1);
          charCoords.removeElementAt(seg1);
        }else{
          checkedSize += Math.max(xx - x + 1, yy - y + 1);
          seg1 += 4;
        }
      }
      
      //calculate average size of remained contours
      if(charCoords.size() > 0){
        // Average larger side of the surviving boxes; it stays 0 when none survive. Example: sides
        // 20, 22 and 24 give 22, so the accepted band below is 17..55 (22*80/100 and 22*250/100).
        checkedSize = checkedSize / (charCoords.size() / 4);
      }

      //looking for junk contours and deleting them
      seg1 = 0;
      while(seg1 < charCoords.size()){
        w = ((Integer)charCoords.elementAt(seg1+2)).intValue();   
        h = ((Integer)charCoords.elementAt(seg1+3)).intValue();  

        int f = Math.max(w, h); //bigger size dimension of next segment

        boolean acceptable = f >= checkedSize*80/100 && f <= checkedSize*250/100;
        // Rejects boxes more elongated than 11:1 in either direction.
        acceptable = acceptable && h*11>w;
        acceptable = acceptable && w*11>h;

        if(!acceptable){
          //delete area without advancing the index
          charCoords.removeElementAt(seg1);
          charCoords.removeElementAt(seg1);
          charCoords.removeElementAt(seg1);
          charCoords.removeElementAt(seg1);
        }else{
          seg1 += 4;
        }
      }

      boolean change = true;
      int lim = 0;
      // Bubble sort by left edge, restarted after every single swap and capped at 20 swaps. Only
      // neighbours count as out of order when their vertical offset is under a third of their
      // horizontal distance, so boxes on different lines keep their order.
      while(change && lim < 20){
        lim++;
        change = false;

        //sorting remaining contours in regard of left boundary
        seg1=4;
        while(seg1 < charCoords.size() && !change){
            int seg0 = seg1 - 4;
            int x0 = ((Integer)charCoords.elementAt(seg0)).intValue();   
            int y0 = ((Integer)charCoords.elementAt(seg0+1)).intValue();  
            int x1 = ((Integer)charCoords.elementAt(seg1)).intValue();   
            int y1 = ((Integer)charCoords.elementAt(seg1+1)).intValue();  

            if(x1 < x0 && Math.abs(y1-y0) < Math.abs(x1-x0)/3){
                //exchange neighbouring areas which are out of order on the same line

                for(i=0; i<4; i++){
                    x0 = ((Integer)charCoords.elementAt(seg0+i)).intValue();   
                    x1 = ((Integer)charCoords.elementAt(seg1+i)).intValue();   

                    // Remove and insert in place keep the vector length, so the indices of the
                    // other quadruples stay valid.
                    charCoords.removeElementAt(seg0+i);
                    charCoords.insertElementAt(new Integer(x1), seg0+i);

                    charCoords.removeElementAt(seg1+i);
                    charCoords.insertElementAt(new Integer(x0), seg1+i);                       
                }                    

                change = true;
            }
            seg1 += 4;
        }        
      }         
  }
  
  /**
   * Compares every box against every sample and returns "CODE|price" for a plausible plate,
   * otherwise "". At least five entries are required, so two or more boxes. Each accepted
   * character is first emitted as a sign letter plus the label. The pairing below reads one
   * character per label, so labels are expected to be single characters.
   */
  private static String matchCharacters(Vector segments, byte[] binMap, int linelength){
    String ret = "";
    
    if(segments.size()>=5){
      //for every character compare each reference character and select best match
      try {
        int bestMatch;
        int matchVal;
        int matchPrice;
        
        //every good match values will be added to determine the validity of the picture
        int price=0;

        for(int seg=0; seg<segments.size(); seg+=4){
          int x = ((Integer)segments.elementAt(seg)).intValue();   
          int y = ((Integer)segments.elementAt(seg+1)).intValue();  
          int w = ((Integer)segments.elementAt(seg+2)).intValue();   
          int h = ((Integer)segments.elementAt(seg+3)).intValue();  

          byte[] glyph = new byte[w*h];
          int origPos = x + y*linelength;
          int pos = 0;
          for(int row=0; row<h; row++){
            for(int col=0; col<w; col++){
              glyph[pos++] = binMap[origPos++];
            }
            origPos = origPos -w + linelength;
          }

          byte[] candTable;
          int width;
          int height;

          bestMatch = -1;
          matchPrice = 256;

          try {
            for(int ii=0; ii<samples.size(); ii++){
              Sample m = (Sample)samples.elementAt(ii);
              candTable = m.pixels;
              width = m.width;
              height = m.height;

              int val;

              //scaling factors from the glyph to the sample
              float fct1 = (float)(width*(w-1)) / w;
              // Together with the next use, this maps glyph column 0 to sample column 0 and glyph
              // column w-1 just under width. Example: w=10, width=20, x1=9 gives floor(9*19.99/9)
              // = 19.
              float fct2 = (width -0.01f) / fct1;
              float fct3 = (float)(height*(h-1)) / h;
              float fct4 = (height -0.01f) / fct3;

              int difSum = 0;
              int difCount = 0;

              int glyphArea = w * h;

              for(int y1=0; y1<h; y1++){
                for(int x1=0; x1<w; x1++){
                    int xx = Math.min((int)Math.floor(width*x1*fct2/w), width -1);
                    int yy = Math.min((int)Math.floor(height*y1*fct4/h), height -1);

                    int segVal = glyph[x1 + y1*w]&0xFF;
                    int candPos = xx + yy*width;
                    int candVal = candTable[candPos]&0xFF;

                    if(segVal > candVal){
                      val = segVal - candVal;
                    }else{
                      val = candVal - segVal;
                    }

                    // Samples larger than 6x10 use the mean difference over the 3x3 sample
                    // neighbourhood for inner pixels and half the difference on the sample border.
                    // Differences up to 84 are then ignored as noise.
                    if(width > 6 && height > 10){
                      if(xx != 0 && xx != width-1 && yy != 0 && yy != height-1){
                        //check the neighbourhood of the actual pixel in the sample
                        int val2;
                        val2 = candTable[candPos - 1]&0xFF;
                        val = val + (segVal > val2 ? segVal - val2: val2 - segVal);
                        val2 = candTable[candPos + 1]&0xFF;
                        val = val + (segVal > val2 ? segVal - val2: val2 - segVal);
                        val2 = candTable[candPos - width]&0xFF;
                        val = val + (segVal > val2 ? segVal - val2: val2 - segVal);
                        val2 = candTable[candPos + width]&0xFF;
                        val = val + (segVal > val2 ? segVal - val2: val2 - segVal);
                        val2 = candTable[candPos - width - 1]&0xFF;
                        val = val + (segVal > val2 ? segVal - val2: val2 - segVal);
                        val2 = candTable[candPos + width + 1]&0xFF;
                        val = val + (segVal > val2 ? segVal - val2: val2 - segVal);
                        val2 = candTable[candPos - width + 1]&0xFF;
                        val = val + (segVal > val2 ? segVal - val2: val2 - segVal);
                        val2 = candTable[candPos + width - 1]&0xFF;
                        val = val + (segVal > val2 ? segVal - val2: val2 - segVal);

                        val = val / 9;
                      }else{
                        //we do not rely on the outer edge
                        val = val >> 1;
                      }
                      
                      val = val>84? val: 0;
                    }
                    
                    if(val > 0){
                      difSum += val;
                      difCount++;
                    }
                }
              }

              // Difference sum divided by the mean of the mismatch count and the glyph area,
              // capped at 255, then taken as a percent.
              matchVal = Math.min(difSum / ((difCount + glyphArea)/2), 255);
              int samplePrice = matchVal*100/255;
              //large differences count as a negative match, priced by the distance from a full
              //inversion, so the inverse of a sample prices near 0
              if(samplePrice > 50){
                samplePrice = samplePrice - 100;
              }

              //compare the ratio of both sides
              float ratio1 = (float)width / height;
              float ratio2 = (float)w / h;
              float ratio = Math.max(ratio1, ratio2)/ Math.min(ratio1, ratio2) ;

              // Aspect ratio mismatch (always >= 1) inflates the price. Example: a 20x30 sample
              // against a 10x20 glyph gives 0.667 vs 0.5, ratio 1.333, so a price of 24 becomes 32
              // and is rejected by the <= 31 limit.
              samplePrice = Math.round(samplePrice * ratio);                                  

              if(Math.abs(matchPrice) > Math.abs(samplePrice)){                                    
                bestMatch = ii;
                matchPrice = samplePrice;
              }                                        
            }
          }catch(Exception e){
            log(e);
          }
          
          if(bestMatch >= 0){
            Sample m = (Sample)samples.elementAt(bestMatch);
            
            //the letter I is accepted with a looser threshold
            if((!m.label.toUpperCase().equals("I") && Math.abs(matchPrice) <= 31) || 
                (m.label.toUpperCase().equals("I") && Math.abs(matchPrice) <= 50)){
              
              price += Math.abs(matchPrice);
              if(matchPrice >= 0){
                ret += "p";
              }else{
                ret += "n";
              }
              
              ret += m.label;
            }
          }
        }

        if(ret.length() > 0){
          // Average absolute price per accepted character; ret holds two chars per character.
          price = price / (ret.length()/2);
        }

        //polarity choose
        int pcount = 0, ncount = 0;
        for(int d=0; d<ret.length()/2; d++){
          if(ret.charAt(d<<1) == 'p'){
            pcount++;
          }else if(ret.charAt(d<<1) == 'n'){
            ncount++;
          }
        }   

        //select polarity
        String ret2 = "";
        // Keeps only the characters whose sign agrees with the majority; a tie keeps the positive
        // ones.
        for(int d=0; d<ret.length()/2; d++){
          if(ret.charAt(d<<1) == 'p' && pcount >= ncount){
            ret2 += ret.substring((d<<1)+1, (d<<1)+2);
          }else if(ret.charAt(d<<1) == 'n' && ncount > pcount){
            ret2 += ret.substring((d<<1)+1, (d<<1)+2);
          }
        }
        ret = ret2;

        if(isPlausiblePlate(ret)){
          //return value includes the price
          return ret + "|" + price;
        }else{
          return "";
        }
        
      }catch(Exception e){
          log(e);
      }  
    }
    
    return ret;                     
  }
  
  /**
   * Looks for rectangles whose border is an unbroken ring of background pixels and whose inner
   * side touches non-background pixels, i.e. a glyph sitting in background. The background is 0 or
   * 255, the current polarity. Each hit is stored as four Integers: x, y, width, height of the
   * inside of the ring.
   */
  private static Vector findCharCandidates(byte[] picData, int background, int lineLength, int pageLength){
    Vector charCoords = new Vector();
    
    // Minimum ring size. Example: a 300x60 region gives width max(3, 4) = 4 and height max(5, 7) =
    // 7.
    int pminWidth = Math.max(lineLength/100, 4);
    int pminHeight = Math.max(pageLength/(6*2), 7);
    
    if(lineLength > pminWidth && pageLength > pminHeight){
      //at most 160 coordinates (40 contours) are collected
      for(int py=1; py<pageLength-pminHeight && charCoords.size() < 160; py++){
        int px = 1;
        int rowStart = py*lineLength;
        while(px<lineLength-pminWidth && charCoords.size() < 160){
          int pos = rowStart + px;
          int grey = picData[pos]&255;

          if(grey == background){
            //length of the top edge: run of background pixels to the right
            int pwidth = 1;
            boolean broke = false;
            while(px+pwidth < lineLength-1 && !broke){
              if((picData[pos + pwidth]&255) != background){
                broke = true;
              }else{
                pwidth++;
              }
            }

            if(pwidth >= pminWidth){
              // Every shorter top edge is tried as well, so one glyph can produce several nested
              // or overlapping boxes; cleanSegments removes the enclosing ones later.
              for(int topLen = pwidth-1; topLen >= pminWidth; topLen--){
                //the row under the top edge must contain other pixels than background
                boolean innerTop = false;
                int lastGap = 0;
                for(int x=1; x<topLen-1; x++){
                  if((picData[pos + lineLength + x]&255) != background){
                    lastGap = x;
                    innerTop = true;
                  }
                }

                if(innerTop){
                  //length of the right edge going down
                  int rightLen = 1;
                  boolean brokeRight = false;
                  int rightPos = (py+1)*lineLength + px + topLen - 1;
                  while(py+rightLen < pageLength-1 && !brokeRight){
                    if((picData[rightPos]&255) != background){
                      brokeRight = true;
                    }else{
                      rightLen++;
                      rightPos += lineLength;
                    }
                  }

                  if(rightLen >= pminHeight){
                    for(int sideLen = rightLen; sideLen >= pminHeight; sideLen--){
                      //the column left of the right edge must contain other pixels than background
                      boolean innerRight = false;
                      int k = 1;
                      int innerPos = (py+1)*lineLength + px + topLen - 2;
                      while(!innerRight && k < sideLen-1){
                        if((picData[innerPos]&255) != background){
                          innerRight = true;
                        }else{
                          k++;
                          innerPos += lineLength;
                        }
                      }

                      if(innerRight){
                        //length of the bottom edge going left
                        int bottomLen = 1;
                        boolean brokeBottom = false;
                        int bottomPos = (py+sideLen-1)*lineLength + px + topLen - 2;
                        while(bottomLen <= topLen && !brokeBottom){
                          if((picData[bottomPos]&255) != background){
                            brokeBottom = true;
                          }else{
                            bottomLen++;
                            bottomPos--;
                          }
                        }

                        if(bottomLen >= pminWidth){
                          // The bottom edge may only be shorter than the top edge by up to
                          // lastGap, the last column under the top edge that held foreground.
                          for(int baseLen = bottomLen; baseLen >= pminWidth && topLen - baseLen <= lastGap; baseLen--){
                            //the row above the bottom edge must contain other pixels than background
                            boolean innerBottom = false;
                            int k2 = 1;
                            int innerBottomPos = (py+sideLen-2)*lineLength + px + topLen - 2;
                            while(!innerBottom && k2 < baseLen-1){
                              if((picData[innerBottomPos]&255) != background){
                                innerBottom = true;
                              }else{
                                k2++;
                                innerBottomPos--;
                              }
                            }

                            if(innerBottom){
                              //length of the left edge going up
                              int leftLen = 1;
                              boolean brokeLeft = false;
                              int leftPos = (py+sideLen-2)*lineLength + px + topLen - 1 - baseLen;
                              while(leftLen < sideLen && !brokeLeft){
                                if((picData[leftPos]&255) != background){
                                  brokeLeft = true;
                                }else{
                                  leftLen++;
                                  leftPos -= lineLength;
                                }
                              }

                              if(leftLen == sideLen){
                                //the column right of the left edge must contain other pixels than background
                                boolean innerLeft = false;
                                int k3 = 1;
                                int innerLeftPos = (py+sideLen-2)*lineLength + px + topLen - baseLen;
                                while(!innerLeft && k3 < leftLen-1){
                                  if((picData[innerLeftPos]&255) != background){
                                    innerLeft = true;
                                  }else{
                                    k3++;
                                    innerLeftPos -= lineLength;
                                  }
                                }

                                //test for proportions
                                float ratio;
                                // Ring width over height must lie in 0.05..1.11, so boxes much
                                // wider than tall are never collected.
                                if(innerLeft && (ratio = (float)baseLen / sideLen) >= 0.05 && ratio <= 1.11){
                                  // One column right of the left edge and one row below the top
                                  // edge, so the stored box excludes the ring itself.
                                  charCoords.add(new Integer(px + topLen - baseLen));
                                  charCoords.add(new Integer(py+1));
                                  charCoords.add(new Integer(baseLen-1));
                                  charCoords.add(new Integer(sideLen-2));
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            // Skips the whole background run, so each run is only ever tested as a top edge from
            // its first pixel.
            px += pwidth;
            continue;
          }
          px++;
        }
      }
    }
    
    return charCoords;
  }
}
