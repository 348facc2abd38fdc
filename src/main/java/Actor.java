import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a board cell (icon/actor) with its current frame and animation state.
 */
public class Actor
{
    /** Horizontal position. */
    public short x;

    /** Vertical position. */
    public short y;

    /** Active flag; {@code 1} when the actor is active. */
    public byte active;

    /** Logical kind of the actor. */
    public byte kind;

    /** Current sprite frame index used for rendering. */
    public byte frame;

    /**
     * Direction of travel into this cell (0-3), with bit 0x04 set where the step leaves or reaches
     * a pipe end; -1 for none.
     */
    public byte direction=-1;

    /** Animation state id. */
    public byte state=0;

    /** Animation timer counter. */
    public byte timer=0;

    
    /**
     * Construct an actor with explicit field values.
     *
     * @param x horizontal position
     * @param y vertical position
     * @param active active flag ({@code 1} active, {@code 0} inactive)
     * @param kind logical kind
     * @param frame initial sprite frame
     */
    public Actor(int x, int y, int active, int kind, int frame)
    {
        // Values are narrowed by cast, so out-of-range arguments wrap silently.
        this.x=(short)x;
        this.y=(short)y;
        this.active=(byte)active;
        this.kind=(byte)kind;
        this.frame=(byte)frame;
    }
    
    /**
     * Reconstruct the fields from a {@link DataInputStream} according to
     * the order written by {@link #save(DataOutputStream)}.
     *
     * @param stream stream positioned at the actor payload
     * @throws IOException if reading fails due to IO or EOF
     */
    public Actor(DataInputStream stream) throws IOException
    {
        // Read order must match save() field for field.
        this.x=stream.readShort();
        this.y=stream.readShort();
        this.active=stream.readByte();
        this.kind=stream.readByte();
        this.frame=stream.readByte();
        this.direction=stream.readByte();
        this.state=stream.readByte();
        this.timer=stream.readByte();
    }

    /**
     * Reset animation state and mark the actor inactive.
     */
    public void reset()
    {
        this.active=0;
        // The direction is left unchanged by a reset.
        this.kind=-1;
        this.frame=-1;
        this.state=0;
        this.timer=0;
    }

    /**
     * Serialise the actor into the stream. Layout mirrors
     * the members of this class so that {@link #Actor(DataInputStream)}
     * can restore it verbatim.
     *
     * @param stream stream to append to
     * @throws IOException if writing fails
     */
    public void save(DataOutputStream stream) throws IOException
    {
        // Fixed 10 bytes per actor: two shorts and six bytes.
        stream.writeShort(this.x);
        stream.writeShort(this.y);
        stream.writeByte(this.active);
        stream.writeByte(this.kind);
        stream.writeByte(this.frame);
        stream.writeByte(this.direction);
        stream.writeByte(this.state);
        stream.writeByte(this.timer);
    }

    /**
     * Check whether the actor is active.
     */
    public boolean isActive()
    {
        // Only exactly 1 counts as active.
        return this.active==1;
    }

    /**
     * Return the logical kind.
     */
    public int getKind()
    {
        return this.kind;
    }

    /**
     * Advance the actor by one animation step according to its current state.
     */
    public void tick()
    {
        // Inactive and active actors use separate state machines; state 0 has no case in either
        // and leaves the actor unchanged.
        if (!this.isActive())	// Inactive
        {
	        switch(this.state)
			{
	        	// Frame climbs each tick until it reaches 7, then becomes -1 and the actor goes
	        	// idle.
	        	case 1: 
	        	{
	        		this.frame++;
	        		if (this.frame==7)
	        		{
	        			this.frame=-1;
	        			this.state=0;
	        		}
	        		break;
	        	}	        		
	        	// Climbs to 6 and then stays in state 7, which has no case, so frame 6 is held.
	        	case 6:
	        	{
	        		if (this.frame<6)
	        		{
	        			this.frame++;
	        		}
	        		else
	        		{
	        			this.frame=6;
	        			this.state=7;
	        		}
	        		break;
	        	}
	        	// Counts down to 3, then goes idle.
	        	case 2: 
	        	{
	        		if(this.frame>3)
	        		{
	        			this.frame--;
	        		}
	        		else
	        		{
	        			this.frame=3;
	        			this.state=0;
	        		}	        		
	        		break;
	        	}
	        	// Pins frame 3 every tick and never leaves this state by itself.
	        	case 3:
	        	{
	        		this.frame=3;
	        		break;
	        	}
	        	// States 4 and 5 loop: 15 ticks of waiting, then frames 2, 1, 0 and back to 3 over
	        	// four ticks, repeating until the state is changed elsewhere.
	        	case 4:
	        	{
	        		this.timer++;
	        		if (this.timer==15)
	        		{
	        			this.timer=0;
	        			this.state=5;
	        			this.frame=3;
	        		}
	        		break;
	        	}
	        	case 5:
	        	{
	        		this.frame--;
	        		if (this.frame==-1)
	        		{
		        		this.frame=3;
	        			this.state=4;
	        		}
	        		break;
	        	}
			}
        }
        else
        {
	        switch(this.state)
			{
	        	// Rises to 2, then goes idle.
	        	case 1: 
	        	{
	        		if (this.frame<2)
	        		{
		        		this.frame++;
	        		}
	        		else
	        		{
	        			this.frame=2;
	        			this.state=0;
	        		}
	        		break;
	        	}
	        	// Falls to 0, then goes idle.
	        	case 2:
	        	{
	        		if (this.frame>0)
	        		{
		        		this.frame--;
	        		}
	        		else
	        		{
	        			this.frame=0;
	        			this.state=0;
	        		}
	        		break;
	        	}
	        	// Falls to 1, then goes idle.
	        	case 3: 
	        	{
	        		if (this.frame>1)
	        		{
		        		this.frame--;
	        		}
	        		else
	        		{
	        			this.frame=1;
	        			this.state=0;
	        		}
	        		
	        		break;
	        	}
			}

        }
        
    }
}
