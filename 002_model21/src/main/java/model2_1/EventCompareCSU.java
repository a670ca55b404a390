package model2_1;

import java.util.Comparator;

public class EventCompareCSU implements Comparator
{
    boolean isIncreasing=true;
    // default=true

    public EventCompareCSU(boolean isIncreasing)
    {
    this.isIncreasing=isIncreasing;
    }

    
    @Override
    public int compare(Object t2, Object t1)
    {
    CompositeStandardEventBase event1=(CompositeStandardEventBase)t1,
                               event2=(CompositeStandardEventBase)t2;
        
    // The CSU values are compared directly, and equal values fall through to the type
    // tie-break. Parameters are named (t2, t1), so event2 is
    // the first argument.
    int comp=Double.compare(event2.getCSU(), event1.getCSU());

    if (!isIncreasing) comp=-comp;
    // take the opposite

    if (comp==0)
    {
    // Types other than BASE and TOP score 0 and sort between them.
    int evt1=0, evt2=0;

    switch(event1.getType())
    {
        case BASE:
        evt1=-1;
        break;
            
        case TOP:
        evt1=1;
        break;
    }
    
    switch(event2.getType())
    {
        case BASE:
        evt2=-1;
        break;
            
        case TOP:
        evt2=1;
        break;
    }
    
    // With equal CSU in increasing order, BASE (-1) sorts before TOP (+1). Decreasing order
    // reverses this.
    if (isIncreasing) comp=evt2 - evt1;
    else comp=evt1 - evt2;
    }
    
    
    return comp;
    }

    
}
