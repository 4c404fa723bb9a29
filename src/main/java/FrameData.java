public final class FrameData {
   public short[][] rows = null;
   public String[] names = null;
   byte step = 0;
   int endIndex = -1;

   // Sets endIndex to the row after the first row that starts with -100.
   public final void findEndMarker() {
      this.step = 0;

      for(int i = 0; i < this.rows.length; ++i) {
         if (this.rows[i][0] == -100) {
            this.endIndex = i + 1;
            return;
         }
      }

   }
}
