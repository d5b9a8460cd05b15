package gov.zenleza.velmasimulator;

import java.io.File;
import java.io.FileFilter;

/** Filter to select spatial data files that match the expected file name pattern */
class SpatialDataFileFilter implements FileFilter
{
   /** Whether the pool being filtered has a single layer or multiple layers */
   public enum LayerType
   {
      MULTI, SINGLE 
   }

   /** Pool LayerType */
   private LayerType layerType;

   /** Entry point during construction */
   public SpatialDataFileFilter(LayerType layerType)
   {
      this.layerType = layerType;
   }

   /** Implements the test accepted by File.listFiles */
   @Override
   public boolean accept(File aFile)
   {
      // Directories are never accepted, even when their names match.
      if (aFile.isDirectory()) {
         return false;
      }

      String fileName = aFile.getName();
      // files must start with base name
      if (!fileName.startsWith(SpatialDataWriter.OUTPUT_FILE_PREFIX_ELEMENT)) {
         return false;
      }
      // files must end with extension
      if (!fileName.endsWith(SpatialDataWriter.OUTPUT_FILE_EXTENSION)) {
         return false;
      }

      // exclude unknown patterns (i.e., not followed precisely as expected)
      String[] tokens = SpatialDataWriter.getDataFileNameElements(fileName);
      if (tokens == null) {
         return false;
      }

      // Token 1 of the parsed name is the layer token.
      int iLayer = 1;
      // if single-layer, take the file if the layer token is the all-layers form
      if ((this.layerType == LayerType.SINGLE) && tokens[iLayer].startsWith(SpatialDataWriter.LAYER_TEXT_ALL_PREFIX)) {
         return true;
      }

      // if multi-layer, take the file if the layer token carries a layer number
      if ((this.layerType == LayerType.MULTI) && tokens[iLayer].startsWith(SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX)) {
         return true;
      }

      // object type didn't match, reject the file
      return false;
   }

}
