package com.tm.mms.TeleMessageClientApp.ui;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.HashSet;
import java.util.Iterator;

public class SearchCursorWrapper extends CursorWrapper 
{
	/**
	 * Slot i holds the wrapped-cursor position of the i-th kept thread, or null until that row is
	 * first reached. Its length is the number of kept ids.
	 */
	private Long[] _indexArray;
	private int mPosition;	
	private HashSet<Long> _items;
	
	/**
	 * An id is kept unless its paired local/server id is already kept, so a conversation known by
	 * both ids counts once. Which of the two survives follows HashSet order.
	 */
	public SearchCursorWrapper(Cursor cursor, HashSet<Long> items)
	{
		super(cursor);
		mPosition = cursor.getPosition();
		_items = new HashSet<Long>();
		Long item, pair;
        Iterator<Long> iter = items.iterator();
        while (iter.hasNext()) 
        {
       		item = iter.next();
       		if (CommonUtils.isOffsetID(item))
       		{
       			pair = CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getThreadId(item);
       			if (pair != 0)
       			{
       				if (!_items.contains(pair))
       				{
       					_items.add(item);
       				}
       			}
       			else
       			{
       				_items.add(item);
       			}
       		}
       		else
       		{
       			pair = CommonUtils.getInstance(TeleMessageApp.getTeleMessageAppContext()).getLocalThreadId(item);
       			if (pair != 0)
       			{
       				if (!_items.contains(pair))
       				{
       					_items.add(item);
       				}
       			}
       			else
       			{
       				_items.add(item);
       			}
       		}
        }
        _indexArray = new Long[_items.size()];
    }

	public HashSet<Long> getItems()
	{
		return _items;
	}
	
	public int castToInt(Long i) 
	{
	    return (int)(long)i;
	}
	
	  // This class delegates all methods to the wrapped Cursor by default,
	  // except for the methods we're going to override.
	  //--------------------------------------------------------------------------------------------
	  /*
	   * Called by all move* methods; maps a filtered position to a position in the wrapped cursor.
	   */
	  public boolean onMove(int newPosition)
	  {
		  try 
		  {
			  Cursor cursor = getWrappedCursor();
			  Long indexVal;
			  // invalid, -1, will return false too
			  boolean moveVal;
			  if (newPosition < 0)
			  {
				  // Negative positions go straight to the wrapped cursor, and mPosition becomes
				  // -1.
				  moveVal = cursor.moveToPosition(newPosition);
				  mPosition = -1;
			  }
			  else if (newPosition >= _indexArray.length)
			  {
				  moveVal = cursor.moveToPosition(cursor.getCount());
				  mPosition = _indexArray.length;
			  }
			  else
			  {
				  indexVal = _indexArray[newPosition];
				  if (indexVal == null) 
				  {
					  // haven't reached here before
				      // need to walk back to find the most recent mapping we do have
					  int k;
					  // Walks back to the nearest known slot, then scans forward from its
					  // position, filling each slot up to newPosition. Example: slots 0 and 1 are
					  // known and 4 is asked for; the scan resumes after slot 1's row and fills 2,
					  // 3 and 4.
					  for(k=newPosition; k>=0; k--)
					  {
						  indexVal = _indexArray[k];
						  if (indexVal != null)
							  break;
					  }
					  
					  // however it worked out, need to step past that point and continue on
					  int itemCnt = (indexVal==null ? -1 : castToInt(indexVal));
					  cursor.moveToPosition(itemCnt);
					  for(int m=(k+1); m<=newPosition; m++)
					  {
						  while (cursor.moveToNext())
						  {
							  Long threadId = cursor.getLong(cursor.getColumnIndex("_id"));
							  Long localThreadId = cursor.getLong(cursor.getColumnIndex("local_id"));
							  // A row matches by its server id, or by its local id when that
							  // differs.
							  if (_items.contains(threadId) || (localThreadId != threadId) && (_items.contains(localThreadId)))
							  {
								  _indexArray[m] = Long.valueOf((long)cursor.getPosition());
								  break;
							  }
						  }
					  }
					  
					  indexVal = _indexArray[newPosition];
				  }
				  
				  moveVal = cursor.moveToPosition(castToInt(indexVal));
		
				  if (moveVal)  
				      mPosition = newPosition;
			  }
			  
			  return moveVal;
		  }
	      catch (Exception e) 
	      {
	      	e.printStackTrace();
	      }
		  
		  // An exception while mapping a position is caught here and returns false.
		  return false;
	  }
	
	  @Override
	  public int getCount()
	  {
	    // The count is the number of kept ids, not the wrapped cursor's row count.
	    return _indexArray.length;
	  }
	
	  @Override
	  public boolean moveToFirst()
	  {
	    return onMove(0); 
	  }
	
	  @Override
	  public boolean moveToLast()
	  {
	    return onMove(_indexArray.length-1);
	  }
	
	  @Override
	  public boolean move(int offset) 
	  {
	    return onMove(mPosition + offset);
	  }
	
	  @Override
	  public boolean moveToPosition(int position) 
	  {
	    return onMove(position);
	  }
	
	  @Override
	  public boolean moveToNext()
	  {
	   return onMove(mPosition + 1);
	  }
	
	  @Override
	  public boolean moveToPrevious()
	  {
	    return onMove(mPosition - 1);
	  }
	  
	  @Override
	  public boolean isAfterLast() 
	  {
	      return (mPosition == _indexArray.length);
	  }

	  @Override
	  public boolean isBeforeFirst() 
	  {
	      return (mPosition == -1);
	  }

	  @Override
	  public boolean isFirst() 
	  {
	      return (mPosition == 0 && _indexArray.length > 0);
	  }

	  @Override
	  public boolean isLast() 
	  {
	      return (mPosition == _indexArray.length-1);
	  }
}
