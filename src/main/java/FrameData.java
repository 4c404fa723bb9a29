public final class FrameData {
   public short[][] frames = null;
   public String[] names = null;
   byte state = 0;
   int endIndex = -1;

   // Sets endIndex to the row after the first row that starts with -100.
   public final void findEndMarker() {
      this.state = 0;

      for(int i = 0; i < this.frames.length; ++i) {
         if (this.frames[i][0] == -100) {
            this.endIndex = i + 1;
            return;
         }
      }

   }
}
