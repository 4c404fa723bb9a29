/*
 * Runs one short-lived effect animation. init places the effect, marks it active and picks an
 * effect sheet. update repositions it, draws it and finally retires it. Its position comes either
 * from the init arguments or, for some kinds, from the screen centre or the player on each frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends Sprite2 {
   private int x, y; boolean active;
   private int kind;

   /**
    * A sheet is chosen only while none is set: kind 2 uses effect set 0, kind 1 uses set 3, and
    * other kinds are left without one.
    */
   public final void init(int x,int y,int kind) {this.x=x;this.y=y;active=true;if(this.kind!=kind)this.kind=kind;if(sheet==null){if(this.kind==2){sheet=effectSheets[0];frames=effectFrameSets[0];}else if(this.kind==1){sheet=effectSheets[3];frames=effectFrameSets[3];}}}

  /**
   * Kinds 5 and 10 follow the screen centre. Kinds 6–9 sit on the edge the player faces, and kinds
   * above 11 sit on the opposite edge. Kind 11 and kinds below 5 stay where init put them. Returns
   * false once the animation has ended, before anything is drawn.
   */
  public final boolean update(Graphics g){if(active==false)return active;if(kind==10||kind==5){x=Game.centerX();y=Game.centerY();}if(kind>5&&kind<10){if(Game.player.facing==0){x=Game.player.posX+Game.player.width/2;y=Game.player.posY;}else if(Game.player.facing==1){x=Game.player.posX+Game.player.width/2;y=Game.player.posY+Game.player.height;}else if(Game.player.facing==2){x=Game.player.posX;y=Game.player.posY+Game.player.height/2;}else{x=Game.player.posX+Game.player.width;y=Game.player.posY+Game.player.height/2;}}if(kind>11){if(Game.player.facing==0){x=Game.player.posX+Game.player.width/2;y=Game.player.posY+Game.player.height;}else if(Game.player.facing==1){x=Game.player.posX+Game.player.width/2;y=Game.player.posY;}else if(Game.player.facing==2){x=Game.player.posX+Game.player.width;y=Game.player.posY+Game.player.height/2;}else{x=Game.player.posX;y=Game.player.posY+Game.player.height/2;}}if(frameEnded){active=false;return active;}drawAt(g,x-Camera.cameraX,y-Camera.cameraY);GameCanvas.resetClip(g);return active;}
}
