/*
 * Draws the animated widgets of a phone menu screen: a blinking minutes:seconds timer, bars and
 * numbers revealed through a growing clip, sine-driven sparks and particles, marker dots, and a
 * scaled, alpha-faded pixel buffer. It also builds the menu tree. initMenu must run before
 * loadMenu, because it resolves the language and allocates the nodes array that loadMenu later
 * fills at slot 0. The paint methods share sineTable and the blink state, so calling paintTimer
 * once per frame gives a steady blink rhythm.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class  MenuScreen {
    /**
     * Indexed by node id. initMenu allocates 23 slots and fills only 7, 8 and 22; loadMenu fills
     * 0. Every other slot stays null.
     */
    public static Vector nodes[]; //the menu state
    public int[][] pairTable={
            {1,1},{4,2},{6,2},{20,4},{20,4},{20,4},{6,6},{6,6},{6,6},{6,6}
    };
    /**
     * Read with indices masked to 0..255. Each entry is multiplied by a radius shifted left by 7,
     * then shifted right by 14, which equals radius*entry/128.
     */
    public byte[] sineTable; //precalculated sine values
    /**
     * Read before it is toggled, so each frame shows the blink state left by the previous call.
     */
    public boolean blinkOn; //alternate digit frames while blinking
    /**
     * Counts toggles while the seconds sit at zero. It resets to 0 whenever the seconds are
     * non-zero.
     */
    public byte blinkCount; //number of blink toggles so far
    public static boolean ready=false;
    public static int scoreValue,scoreSpare,scoreMax;
    public static long lastTick=0L;
    public static int previewCount=0;
    public static Image titleImage;
    public static Sprite dotSprite;
    public static Sprite smallSprite;
    public static Sprite arrowSprite;
    public static Sprite barSprite;
    public static byte[] colorIds={40,43,44,43};
    /**
     * Button ids passed to initButton by initMenu and loadMenu.
     */
    public static byte iconBackdrop=101,keyA=102,keyC=104,defaultTone=110,altTone=114,highTone=117;
    public static int pendingCount=0;
    public static Image touchImage1;
    public static Image image;
    public static int soundState;
    public static int menuDepth;
    public static final String[] languageCodes={"en","fr","it","de","es","ru","pl","pt","ab","ct","ce","br"};
    /**
     * loadMenu adds this many text rows to node 0, plus one extra row at index rowCount.
     */
    public static final int rowCount=textIds.length;
    private static Object cache[];
    public static final int kindSmall;
    public static final int textButtonStart;
    public static App app;
    public static BitmapFont fontSmall; //bitmap fonts
    public static BitmapFont fontSmallSelected;
    /**
     * Only checked against languageCodes when it is shorter than 4 characters.
     */
    public static String locale; //max 3
    public static int languageIndex; //id of current language

    /**
     * Draws value seconds as M:SS followed by frame 11. offy 0 lays the glyphs out left to right
     * from x=timer; offy 1 stacks them downward from y=active. Frames 0-9 are digits, 10 is the
     * separator, and adding 12 selects the alternate digit frames. For example, value 125 gives
     * m1=2 and s1=5, so the frames are 2, 10, 0, 5, 11. Minutes use a single frame, so value 600
     * or more lands on frame 10 or higher.
     */
    public final void paintTimer(Graphics graphics, int timer, int active, int value, Sprite sprite, int offy){
        int offf=0,x1,y1,stepx,stepy,s1,s2,m1;
        if (offy==0) {
            stepx=sprite.getWidth()+1;
            m1=value/60;
            s1=value%60;
            x1=timer;
            // At a whole minute, the digits flip every call. Old counts 0..7 cause eight toggles,
            // then the display settles on the normal frames.
            if (s1==0) {
                if (blinkOn) {
                    offf=12;
                }
                if (blinkCount++<8) {
                    blinkOn=!blinkOn;
                } else {
                    blinkOn=false;
                }
            } else {
                blinkOn=false;
                blinkCount=0;
            }
            sprite.setFrame(m1+offf);
            y1=active;
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            // Narrow glyphs advance 4/5 of a step; only the tens-to-units gap uses a full step.
            // With width 19, stepx is 20, so the advances are 16, 16, 20, 16.
            x1+=4*stepx/5;
            sprite.setFrame(10);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            x1+=4*stepx/5;
            s2=s1/10;
            s2+=offf;
            sprite.setFrame(s2);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            x1+=1*stepx;
            m1=s1%10;
            m1+=offf;
            sprite.setFrame(m1);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            x1+=4*stepx/5;
            sprite.setFrame(11);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
        }
        if (offy==1) {
            x1=timer;
            stepy=sprite.getHeight()+1;
            m1=value/60;
            s1=value%60;
            y1=active;
            if (s1==0) {
                if (blinkOn) {
                    offf=12;
                }
                if (blinkCount++<8) {
                    blinkOn=!blinkOn;
                } else {
                    blinkOn=false;
                }
            } else {
                blinkOn=false;
                blinkCount=0;
            }
            sprite.setFrame(m1+offf);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            y1+=4*stepy/5;
            sprite.setFrame(10);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            y1+=4*stepy/5;
            s2=s1/10;
            s2+=offf;
            sprite.setFrame(s2);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            y1+=1*stepy;
            m1=s1%10;
            m1+=offf;
            sprite.setFrame(m1);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
            y1+=4*stepy/5;
            sprite.setFrame(11);
            sprite.setPosition(x1,y1);
            sprite.paint(graphics);
        }
    }

    /**
     * Shows the sprite through a clip band centred on it that widens with animationFrame. At frame
     * 6 the band covers the whole sprite: h/2-h*6/12=0 and dx=h. For example, h=34 at frame 3
     * gives dy=17-8=9 and dx=17, so sprite rows 9..25 show. Frame 0 draws nothing.
     */
    public final void paintBar(Graphics graphics, int attach, int timer, int animationFrame, Sprite sprite, int stage) {
        int dy,dx,activeframe,w,h,fx,fy,fwidth,fheight;
        if (animationFrame==0) {
            return;
        }
        if (stage==0) {
            activeframe=animationFrame;
            h=sprite.getHeight();
            w=sprite.getWidth();
            dy=h/2-h*activeframe/12;
            dx=h*activeframe/6;
            fx=graphics.getClipX();
            fy=graphics.getClipY();
            fwidth=graphics.getClipWidth();
            fheight=graphics.getClipHeight();
            graphics.setClip(attach,timer+dy,w,dx);
            sprite.setPosition(attach, timer);
            sprite.paint(graphics);
            graphics.clipRect(fx, fy, fwidth, fheight);
        }
        // Same reveal turned sideways: the band grows horizontally from the sprite's centre
        // column.
        if (stage==1) {
            activeframe=animationFrame;
            h=sprite.getHeight();
            w=sprite.getWidth();
            dy=w/2-w*activeframe/12;
            dx=w*activeframe/6;
            fx=graphics.getClipX();
            fy=graphics.getClipY();
            fwidth=graphics.getClipWidth();
            fheight=graphics.getClipHeight();
            graphics.setClip(attach+dy,timer,dx,h);
            sprite.setPosition(attach, timer);
            sprite.paint(graphics);
            graphics.clipRect(fx, fy, fwidth, fheight);
        }
    }

    /**
     * Draws value right to left with leading zeros, one sprite frame per digit. It shows 3 digits,
     * or 4 when value exceeds 999, so digits above the fourth are dropped. For example, 42 paints
     * frames 2, 4, 0 at x+3w, x+2w and x+w. The clip grows from the centre like paintBar.
     * Afterwards it is reset to a fixed 640x360 rectangle rather than the caller's clip.
     */
    public static final void paintNumber(Graphics graphics, int graphentry1, int timer, int animationFrame, int value, Sprite sprite, int stage) {
        int dy,dx,activeframe,w,h,maxdigits;
        if (animationFrame==0) {
            return;
        }
        maxdigits=3;
        if (value>999) {
            maxdigits=4;
        }
        if (stage==0) {
            activeframe=animationFrame;
            h=sprite.getHeight();
            w=sprite.getWidth();
            dy=h/2-h*activeframe/12;
            dx=h*activeframe/6;
            dy=timer+dy;
            graphics.setClip(graphentry1,dy, w*4,dx);
            graphentry1+=w*3;
            for (int i=0;i<maxdigits;i++) {
                sprite.setFrame(value%10);
                sprite.setPosition(graphentry1,timer);
                sprite.paint(graphics);
                graphentry1-=w;
                value/=10;
            }
            graphics.setClip(0, 0, 640,360);
        }
        // Vertical variant: digits are stacked upward from timer+3h, and the band widens
        // horizontally.
        if (stage==1) {
            activeframe=animationFrame;
            h=sprite.getHeight();
            w=sprite.getWidth();
            dy=w/2-w*activeframe/12;
            dx=w*activeframe/6;
            dy=graphentry1+dy;
            graphics.setClip(dy,timer, dx,h*4);
            timer+=h*3;
            for (int i=0;i<maxdigits;i++) {
                sprite.setFrame(value%10);
                sprite.setPosition(graphentry1,timer);
                sprite.paint(graphics);
                timer-=h;
                value/=10;
            }
            graphics.setClip(0, 0, 640,360);
        }
    }

    /**
     * Paints value sparks at random angles around (graphentry1, timer). The radius is
     * randomBelow(5)+animationFrame, so the spread grows with the frame.
     */
    public final void paintSparks(Graphics graphics, int graphentry1, int timer, int animationFrame, int value, Sprite sprite, int stage){
        int index,seed,random,i;
        if (stage==1){
            index=value;
            i=0;
            sprite.setFrame(1);
            while (i<index){
                random=randomBelow(255);
                seed=randomBelow(5)+animationFrame;
                seed=seed<<7;
                // The x offset reads the table 191 steps past the angle, and the y offset reads it
                // at the angle itself. Both offsets are radius*entry/128.
                sprite.setPosition(graphentry1+(seed*sineTable[(random+255-64)&255]>>14),timer+(seed*sineTable[random]>>14));
                sprite.paint(graphics);
                i++;
            }
        }
    }

    /**
     * Each row holds an x angle, a y angle, an x radius and a y radius. Angles start at 0, and the
     * radius signs spread the six particles in different directions. Columns 4 and 5, which
     * paintParticles adds every frame, are not set here, so rows need at least six entries, set by
     * the caller.
     */
    public final void initParticles(byte[][] items){
        items[0][0]=0;
        items[0][1]=0;
        items[0][2]=(byte)(randomBelow(6)+13); //x
        items[0][3]=(byte)(randomBelow(2)+3); //y
        items[1][0]=0;
        items[1][1]=0;
        items[1][2]=(byte)(randomBelow(6)+7);
        items[1][3]=(byte)(randomBelow(6)+10);
        items[2][0]=0;
        items[2][1]=0;
        items[2][2]=(byte)(randomBelow(6)+7);
        items[2][3]=(byte)(-(randomBelow(6)+10)); //negative
        items[3][0]=0;
        items[3][1]=0;
        items[3][2]=(byte)(-(randomBelow(6)+13));
        items[3][3]=(byte)(-(randomBelow(1)+2));
        items[4][0]=0;
        items[4][1]=0;
        items[4][2]=(byte)(-(randomBelow(6)+7));
        items[4][3]=(byte)(randomBelow(6)+10);
        items[5][0]=0;
        items[5][1]=0;
        items[5][2]=(byte)(-(randomBelow(6)+7));
        items[5][3]=(byte)(-(randomBelow(6)+10));
    }

    /**
     * Positions each of the first six rows as a Lissajous-style point: x uses sine of the angle in
     * column 0 scaled by column 2, and y uses sine of the angle in column 1 scaled by column 3.
     * Masking with 255 keeps the byte angles usable as table indices after they wrap.
     */
    public final void paintParticles(Graphics graphics, int graphentry1, int timer, byte[][] items, Sprite sprite, int stage){
        int seed,active,i,x,y,anz;
        if (stage==1){
            sprite.setFrame(0);
            anz=6;
            i=0;
            while (i<anz) {
                x=items[i][2]; //scale/size
                y=items[i][3];
                x=x<<7;
                y=y<<7;
                active=items[i][0]&255; //angle
                seed=items[i][1]&255;
                // The angles advance after painting, so each call moves every particle one step.
                sprite.setPosition(graphentry1+(x*sineTable[active]>>14),timer+(y*sineTable[seed]>>14));                sprite.paint(graphics);
                items[i][0]+=items[i][4]; //x rotation speed
                items[i][1]+=items[i][5];
                i++;
            }
        }
    }

    /**
     * Draws the first four targets, skipping rows whose third entry equals 127. Each is shifted
     * left by direction.
     */
    public final void paintDots(Graphics graphics, int[][] targets, Sprite sprite, int direction, int stage){
        int index;
        if (stage==1) {
            sprite.setFrame(1);
            for (int i=0;i<4;i++) {
                index=i;
                if (targets[index][2]!=127) {
                    sprite.setPosition(targets[index][0]-direction,targets[index][1]);
                    sprite.paint(graphics);
                }
            }
        }
    }

    /**
     * Clears target, copies a nearest-neighbour scaled image from background into it, then lowers
     * every non-zero alpha by line*linemax, clamped at 0. target must hold at least maxw*maxh
     * ints. src is the source row length, and srcmax the number of source rows.
     */
    public final void fillGradient(Graphics graphics, int[] target, int maxw, int maxh, int[] background, int src, int srcmax, int line, int linemax){
        int bw,bh,x2,y2,i,p,alpha, n1,n2,x1;
        bw=maxw;
        bh=maxh;
        x2=target.length;
        y2 = 0;
        if(x2>0) target[0]=0;
        n1=1;
        // Each copy doubles the zeroed prefix. For length 10 the copies are 1, 2, 4, then the
        // remaining 2.
        while(n1<x2) //clear target by doubling copies
        {
            n2=x2-n1;
            if(n2>=n1)
                n2=n1;
            System.arraycopy(target, 0, target, n1, n2);
            n1+=n1;
        }
        i=0;
        while(y2<bh) { //scale background into target
            // Maps output row to source row. With bh=100 and srcmax=50, row 10 reads source row 5;
            // columns scale by x1*src/bw.
            n1=y2*srcmax/bh;
            x1=0;
            while(x1<bw) {
                target[y2*bw+x1]=background[(int)(n1*src+x1*src/bw)];
                x1++;
            }
            y2++;
        }
        while(i<bw*bh) { //fade alpha of visible pixels
            alpha=target[i]>>24&255;
            // Fully transparent pixels stay transparent, so the fade never adds coverage.
            if(alpha!=0){
                alpha=alpha-line*linemax;
            }
            if(alpha<0) alpha=0;
            p=target[i]&16777215;
            target[i]=alpha<<24|p;
            i++;
        }
    }

    /**
     * Picks the language, loads the two menu fonts and the title image, then allocates the node
     * array. It fills nodes 7, 8 and 22 with one button each and opens node 8 at depth 1.
     */
    public static final void initMenu() throws Exception {
        setMode((byte)3);
        int graphentry2,backend;
        if (locale!=null) {
            if (locale.length()<4) {
                languageIndex=0;
                graphentry2=0;
                backend=languageCodes.length;
                // Substring match over every code. The last matching code wins, so "de" gives
                // index 3. A locale of 4 or more characters leaves languageIndex at its previous
                // value.
                while (graphentry2<backend) {
                    if (locale.indexOf(languageCodes[graphentry2])!=-1) {
                        languageIndex=graphentry2;
                    }
                    graphentry2++;
                }
            }
        } else {
            languageIndex=0;
        }
        if (languageIndex!=-1) {
            setLanguageIndex(0,languageIndex);
        }
        loadSprites(new int[]{253,254},1);
        loadSprites(new int[]{125},1);
        clearCache();
        loadSprites(new int[]{49,6,32},2);
        clearCache();
        // Both fonts come from resource 125 and differ only in colour: 0xFFFFFF for normal and
        // 0xCCCCCC for selected. The resource is unloaded once both exist.
        fontSmall=createFont(readBytes(125),18,-2,0,16777215);
        fontSmallSelected=createFont(readBytes(125),18,-2,0,13421772);
        unloadSprites(new int[]{125},1);
        dotSprite=null;
        arrowSprite=null;
        titleImage=readImage(32);
        initCache(32,2);
        clearCache();
        nodes=new Vector[9+14];
        Vector entry=newList();
        nodes[7]=newNodes();
        entry=newList();
        initButton(entry,keyC,0,0,400,60,20);
        addButton(nodes[7],entry);
        nodes[8]=newNodes();
        entry=newList();
        initButton(entry,keyA,0,0,400,60,20);
        addButton(nodes[8],entry);
        nodes[22]=newNodes();
        entry=newList();
        initButton(entry,highTone,0,0,400,60,20);
        addButton(nodes[22],entry);
        openMenu(nodes[8],1);
        menuDepth=1;
    }

    /**
     * Passes nodes[node] as it is, so ids other than 0, 7, 8 and 22 hand a null list to openMenu.
     */
    public static final void showNode(int node) throws Exception {
        openMenu(nodes[node],1);
    }

    /**
     * Needs nodes from initMenu. Builds the dot, small, arrow and bar sprites, loads the two touch
     * images, then fills node 0 with a backdrop button and the text rows.
     */
    public static final void loadMenu() throws Exception {
        previewCount++;
        loadSprites(new int[]{6},2);
        clearCache();
        loadSprites(new int[]{8,9,10,46,47,48,51,30,27,28,2},2);
        clearCache();
        // Frame sizes are 20x20 for dots and small marks, and 34x34 for arrows and bars.
        dotSprite= new Sprite(readImage(30),20,20);
        smallSprite= new Sprite(readImage(2),20,20);
        arrowSprite= new Sprite(readImage(27),34,34);
        barSprite=  new Sprite(readImage(28),34,34);
        touchImage1=Image.createImage("/select_touch1_big.png");
        image =Image.createImage("/select_touch2_big.png");
        unloadSprites(new int[]{30,27,2},2);
        clearCache();
        loadPalette();
        loadHints();
        Vector entry=newList();
        initButton(entry,iconBackdrop,0,0,400,60,20);
        nodes[0]=newNodes();
        nodes[0]=createBox(160,60,true);
        addButton(nodes[0],entry);
        // Holds rowCount while the text rows are added, then 1 for the single small row that
        // follows.
        pendingCount=rowCount;
        int order=-1;
        while (++order<rowCount)
        {
            setSpriteFrame (nodes[0],order,8,order,textButtonStart);
        }
        pendingCount=1;
        // The extra row sits after the text rows at index rowCount and reuses frame 0.
        setSpriteFrame(nodes[0],rowCount,8,0,kindSmall);
        setLocale(nodes[0],locale);
        // Runs last so that selection sees every row and the locale already applied.
        selectFirstSelectable(nodes[0]);
    }
}
