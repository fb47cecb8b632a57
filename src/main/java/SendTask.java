/*
 * Turns typed command lines and UI actions into outgoing client packets, and hands each packet to
 * the pktio session. send dispatches on the first character, and for '/' and '!' also on the
 * second, to a builder method; most builders split the rest of the line with Hunt.getToken and
 * encode text as EUC-JP. Every builder writes its command code at index 0 of the one shared
 * buffer, leaves index 1 unwritten, writes its payload from index 2, and passes send_packet_c only
 * the payload length. Most failed sends print a note and call Hunt.abort. The mail and article
 * senders return false instead, and doLogoff only prints.
 */
import java.awt.Frame;
import java.io.UnsupportedEncodingException;

public class SendTask {
	/**
	 * Every packet goes through this session's send_packet_c; a false return is treated as a
	 * failed send.
	 */
	pktio session;
	/**
	 * Scratch space shared by every builder (1024 bytes) and overwritten on each call, so one
	 * packet must be fully built and sent before another method starts writing.
	 */
	byte buffer[];

	SendTask(pktio sess) {
		session = sess;
		buffer = new byte[1024];
	}

	/**
	 * s needs at least one character, and two when it starts with '/' or '!', or charAt throws
	 * StringIndexOutOfBoundsException. A leading NUL character does nothing, and any line that
	 * matches no case is sent whole as a chat message.
	 */
	public void send(String s) {
	    switch (s.charAt(0)) {															//Consider first character that appears
	    case '/':
			switch (s.charAt(1)) {
			case 'S':
			case 's':
		        doStoreShop(s);
		        break;
			case 'C':
			case 'c':
		        doChangeShopName(s);
		        break;
			case 'I':
			case 'i':
		        doRequestList(1);
		        break;
			case 'L':
			case 'l':
		        doRequestList(0);
		        break;
			case 'M':
			case 'm':
		        doRequestShopList();
		        break;
			case 'B':
			case 'b':
		        doBuy(s);
		        break;
			case 'X':
			case 'x':
		        doDestroyShop();
		        break;
			case 'P':
			case 'p':
		        doPay();
		        break;
			case 'R':
			case 'r':
		        doDrop(s);
		        break;
			case 'Q':
			case 'q':
		        logoffCommand();
		        break;
			case 'N':
			case 'n':
		        doChangeAnimalName(s);
		        break;
			case 'W':
			case 'w':
		        doWho();
		        break;
			case 'A':
			case 'a':
		        doRequestAnimalList();
		        break;
			case '*':
		        doRequestLiveAnimalList();
		        break;
			case 'E':
			case 'e':
		        doWriteMessage(s);
		        break;
			case 'D':
			case 'd':
		    	doDiscardShopItem(s);
		    	break;
			case 'T':
			case 't':
		    	doTransferScore(s);
		    	break;
			case '?':
				// The help view is given this task.
				Hunt.view_help(this);
		    	break;
			case 'V':
			case 'v':
				Hunt.display_message("Version 1.00 ($Revision$)");
		    	break;
			default:
				// An unknown letter after '/' sends nothing and shows an error box, which needs
				// getMessageView to return a Frame for the cast to succeed.
				MesgBox.MessageBox((Frame)Hunt.getMessageView(), "Invalid command", "Error", null, false);
				break;
			}
			break;
	    case '!':
			// The '!' family covers mail and board commands; 'P' and 'W' are handed to Hunt rather
			// than built here.
			switch (s.charAt(1)) {
			case 'A':
			case 'a':
		    	doListArticle();
		    	break;
			case 'F':
			case 'f':
		    	doReadArticle(s);
		    	break;
			case 'L':
			case 'l':
		    	doListMail();
		    	break;
			case 'R':
			case 'r':
		    	doReadMail(s);
		    	break;
			case 'P':
			case 'p':
		    	Hunt.doPostArticle(s);
		    	break;
			case 'W':
			case 'w':
		    	Hunt.doWriteMail(s);
		    	break;
			case 'D':
			case 'd':
		    	doDeleteMail(s);
		    	break;
			default:
				MesgBox.MessageBox((Frame)Hunt.getMessageView(), "Invalid mail command", "Error", null, false);
				break;
	    	}
		    break;
	    case 'T':
	    case 't':
	    	tellCommand(s);
	    	break;
	    case 'S':
	    case 's':
	    	sayCommand(s);
	    	break;
	    case 'B':
	    case 'b':
	    	broadcastCommand(s);
	    	break;
	    case 0:
	    	break;
	    default:
			doSendMessage(s);
			break;
	    }
	}
	/**
	 * The leading word goes into work and getToken's return is used as the rest, so "say hello
	 * there" sends "hello there". A bare "say" sends nothing.
	 */
	void sayCommand(String s) {
		StringBuffer work=new StringBuffer();
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			if (s.length()>0) {
				doSendMessage(s);
			}
		}
	}

	/**
	 * This works like sayCommand, but the rest of the line goes to doBroadcastMessage.
	 */
	void broadcastCommand(String s) {
		StringBuffer work=new StringBuffer();
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			if (s.length()>0) {
				doBroadcastMessage(s);
			}
		}
	}
	
	/**
	 * The first token is the command word and the second is the recipient, so "tell bob hi there"
	 * sends "hi there" to bob. A missing name or empty text sends nothing.
	 */
	void tellCommand(String s) {
		StringBuffer work=new StringBuffer();
		String username;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			s = Hunt.getToken(s, " ,", work);
			if (work.length() > 0) {
				username = work.toString();						//Store username
				if (s.length()>0) {								//Send message
					doSendMessage2User(username, s);
				}
			}
		}
	}
	void logoffCommand() {
		doLogoff();
	}

    /**
     * The payload is empty. Unlike the other one-shot senders, a failed send here is only printed
     * and the client is not aborted.
     */
    public void doLogoff() {
		buffer[0]=Hunt.HCLIT_LOGOFF;
		if (!session.send_packet_c(buffer,0))
		    System.out.println("Can't send packet");
    }

    /**
     * The payload is one byte at index 2, and the int is narrowed to its low 8 bits, so 257 goes
     * out as 1. doChangeDirection, doFire and doUseItem build the same shape with their own codes.
     */
    public void doMove(int x) {
		buffer[0]=Hunt.HCLIT_MOVE;
		buffer[2]=(byte)x;
		if (!session.send_packet_c(buffer,1)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }

    public void doChangeDirection(int x) {
		buffer[0]=Hunt.HCLIT_CHDIR;
		buffer[2]=(byte)x;
		if (!session.send_packet_c(buffer,1)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }

    public void doFire(int x) {
		buffer[0]=Hunt.HCLIT_FIRE;
		buffer[2]=(byte)x;
		if (!session.send_packet_c(buffer,1)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }

    public void doUseItem(int x) {
		buffer[0]=Hunt.HCLIT_ITEM;
		buffer[2]=(byte)x;
		if (!session.send_packet_c(buffer,1)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }

    /**
     * The payload is empty, so only the command code is sent.
     */
    public void doPickUp() {
		buffer[0]=Hunt.HCLIT_PICK;
		if (!session.send_packet_c(buffer,0)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }

    /**
     * The payload is a length byte followed by up to 255 EUC-JP bytes; for "hi", n ends at 3 and
     * the count passed is 3+2-2 = 3. If the EUC_JP charset is unavailable, the method returns
     * without sending.
     */
    public void doSendMessage(String mesg) {
    	int n,nlen;
    	
    	byte p[];
    	try {
    		p=mesg.getBytes("EUC_JP");
    	} catch (UnsupportedEncodingException e) {
    		return;
    	}
    	n=2;
    	nlen=p.length;
    	// Capping at 255 keeps the length within one byte. The (byte) cast stores 128..255 as
    	// negative Java values with the same bit pattern.
    	if (nlen>255) {
    		nlen=255;
    	}
		buffer[0]=Hunt.HCLIT_MESG;
		buffer[n++]=(byte)nlen;
		if (nlen>0)
			System.arraycopy(p,0,buffer,n,nlen);
	    if (!session.send_packet_c(buffer,n+nlen-2)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
	    }
    }

    /**
     * This has the same layout as doSendMessage, under the broadcast code.
     */
    public void doBroadcastMessage(String mesg) {
    	int n,nlen;
    	
    	byte p[];
    	try {
    		p=mesg.getBytes("EUC_JP");
    	} catch (UnsupportedEncodingException e) {
    		return;
    	}
    	n=2;
    	nlen=p.length;
    	if (nlen>255) {
    		nlen=255;
    	}
		buffer[0]=Hunt.HCLIT_MESG2ALL;
		buffer[n++]=(byte)nlen;
		if (nlen>0)
			System.arraycopy(p,0,buffer,n,nlen);
	    if (!session.send_packet_c(buffer,n+nlen-2)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
	    }
    }

    /**
     * The layout is the recipient name cut or zero-padded to exactly USERNAME_LEN bytes, then a
     * length byte, then up to 255 message bytes.
     */
    public void doSendMessage2User(String username, String mesg) {
    	int n,nlen;
    	byte p[];
    	byte pusername[];
    	try {
    		p=mesg.getBytes("EUC_JP");
    		pusername=username.getBytes("EUC_JP");
    	} catch (UnsupportedEncodingException e) {
    		return;
    	}
    	buffer[0]=Hunt.HCLIT_MESG2U;
    	n=2;
    	nlen=pusername.length;
    	if (nlen>0) {
    		if (nlen>Hunt.USERNAME_LEN) {
    			nlen=Hunt.USERNAME_LEN;
    		}
    		System.arraycopy(pusername,0,buffer,n,nlen);
    		n+=nlen;
    	}
    	// Padding runs whether or not the name was empty, so the length byte always sits at index
    	// 2+USERNAME_LEN.
    	while (nlen<Hunt.USERNAME_LEN) {
    			buffer[n++]=0;
    			nlen++;
    	}
    	nlen=p.length;
    	if (nlen>255) {
    		nlen=255;
    	}
		buffer[n++]=(byte)nlen;
		if (nlen>0) {
			System.arraycopy(p,0,buffer,n,nlen);
			n+=nlen;
		}
	    // n-2 works out to USERNAME_LEN+1+message length.
	    if (!session.send_packet_c(buffer,n-2)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
	    }
    }

    public void doWho() {
		buffer[0]=Hunt.HCLIT_WHO;
		if (!session.send_packet_c(buffer,0)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }

    public void doPay() {
		buffer[0]=Hunt.HCLIT_PAY;
		if (!session.send_packet_c(buffer,0)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }

    
    /**
     * This expects "/b <w|i> <number>". The first two tokens are the command word and the kind,
     * and whatever follows is parsed whole as the number.
     */
    public void doBuy(String s) {
		StringBuffer work=new StringBuffer();
		int buytype;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			s = Hunt.getToken(s, " ,", work);
			if (work.length() > 0) {
				buytype=0;
				// The cases fall through: 'i' passes both increments for 2, 'w' only the second
				// for 1, and any other letter stays 0. The byte sent is one less, so a weapon is 0
				// and an item is 1.
				switch (work.charAt(0)) {
				case 'i':
				case 'I':
					buytype++;
				case 'w': 
				case 'W':
					buytype++;
					break;
				}
				if (buytype>0) {
					buffer[0]=Hunt.HCLIT_BUY;
					buffer[2]=(byte)(buytype-1);
					// A non-numeric rest makes parseInt throw NumberFormatException, which is not
					// caught here. The cast keeps the low 8 bits, so 300 goes out as 44.
					buffer[3]=(byte)Integer.parseInt(s);
					if (!session.send_packet_c(buffer,2)) {
						System.out.println("Can't send packet");
						Hunt.abort();
					}
					return;
				}
			}
		}
		// This is reached only when a token is missing or the kind is unknown, because a
		// successful send returns early.
		Hunt.display_message("[Buy command: syntax error]");
    }
    
    public void doRequestList(int request_type) {
    	// Nonzero asks for the item list (the /i command); zero for the weapon list (the /l command).
    	buffer[0]=(request_type!=0? Hunt.HCLIT_REQITEM:
    		Hunt.HCLIT_REQWEAPON);
    	if (!session.send_packet_c(buffer,0)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
    	}
    }
    
    /**
     * This takes "/s a <price>" for an animal, or "/s <w|i> <slot> <cost>" for an object.
     */
    public void doStoreShop(String s) {
		StringBuffer work=new StringBuffer();
		int ntype,parts_no;
		long parts_cost;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			s = Hunt.getToken(s, " ,", work);
			if (work.length() > 0) {
				ntype=0;
				// Falling through gives 'a' 3, 'i' 2 and 'w' 1.
				switch (work.charAt(0)) {
				case 'a': 
				case 'A':
					ntype++;
				case 'i':
				case 'I':
					ntype++;
				case 'w': 
				case 'W':
					ntype++;
					break;
				}
				// For an animal the whole rest of the line is the price. The payload length of 4
				// sends only bytes 2..5.
				if (ntype==3) {
					buffer[0]=Hunt.HCLIT_STOREANIMAL;
					Hunt.htonl(Long.parseLong(s),buffer,2);
					if (!session.send_packet_c(buffer,4)) {
						System.out.println("Can't send packet");
						Hunt.abort();
					}
				}
				else if (ntype>0) {
					// The -1 sentinels mean a missing slot or cost leaves one at -1, so nothing is
					// sent and no message is shown.
					parts_no=-1; parts_cost=-1;
					s = Hunt.getToken(s, " ,", work);
					if (work.length() > 0) {
						parts_no=Integer.parseInt(work.toString());
						// The cost token runs to the newline, not to the next space or comma.
						s = Hunt.getToken(s, "\n", work);
						if (work.length() > 0) {
							parts_cost=Long.parseLong(work.toString());
						}
					}
					if (parts_no!=-1 && parts_cost!=-1) {
						buffer[0]=Hunt.HCLIT_STOREOBJ;
						// For "/s i 2 1500" the payload is type 1, slot 2, then the cost at
						// indexes 4..7, giving 6 bytes.
						buffer[2]=(byte)(ntype-1);
						buffer[3]=(byte)parts_no;
						Hunt.htonl(parts_cost,buffer,4);
						if (!session.send_packet_c(buffer,6)) {
							System.out.println("Can't send packet");
							Hunt.abort();
						}
					}
				}
				else {
					// The illegal-type message appears only when a kind token exists. A missing
					// kind token sends nothing and shows nothing, and the syntax error below needs
					// even the first token to be absent.
					Hunt.display_message("[Store command: illegal type]");
				}
			}
		}
		else {
			Hunt.display_message("[Store command: syntax error]");
		}
    }
    
    /**
     * The new name runs to the newline, so it may contain spaces. It is cut to 16 bytes, so the
     * payload is always 16. A missing name sends nothing and shows no message.
     */
    public void doChangeShopName(String s) {
		StringBuffer work=new StringBuffer();
		String newname;
		byte pnewname[];
		int n,nlen;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			s = Hunt.getToken(s, "\n", work);
			if (work.length() > 0) {
				newname=work.toString();
				try {
					pnewname=newname.getBytes("EUC_JP");
				} catch (UnsupportedEncodingException e) {
					return;
				}
				buffer[0]=Hunt.HCLIT_CHANGEMYSHOP;
				nlen=pnewname.length;
				if (nlen>16) {
					nlen=16;
				}
				System.arraycopy(pnewname,0,buffer,2,nlen);
				// Pad the fixed 16-byte name field with zeros
				n=2+nlen;
				while (nlen<16) {
					buffer[n++]=0;
					nlen++;
				}
				if (!session.send_packet_c(buffer,16)) {
					System.out.println("Can't send packet");
					Hunt.abort();
				}
			}
		}
		else {
			Hunt.display_message("[Change shop name command: syntax error]");
		}
    }
    
    /**
     * The kind is encoded as in doBuy, with weapon 0 and item 1, followed by the slot byte. An
     * unknown or missing kind sends nothing and shows no message.
     */
    public void doDiscardShopItem(String s) {
		StringBuffer work=new StringBuffer();
		int ntype;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			s = Hunt.getToken(s, " ,", work);
			if (work.length() > 0) {
				ntype=0;
				switch (work.charAt(0)) {
				case 'i':
				case 'I':
					ntype++;
				case 'w': 
				case 'W':
					ntype++;
					break;
				}
				if (ntype>0) {
					buffer[0]=Hunt.HCLIT_DISCARDMYSHOPOBJ;
					buffer[2]=(byte)(ntype-1);
					buffer[3]=(byte)Integer.parseInt(s);
					if (!session.send_packet_c(buffer,2)) {
						System.out.println("Can't send packet");
						Hunt.abort();
					}
				}
			}
		}
		else {
			Hunt.display_message("[Discard command: syntax error]");
		}
    }
    
    public void doDestroyShop() {
    	buffer[0]=Hunt.HCLIT_DESTROYMYSHOP;
		if (!session.send_packet_c(buffer,0)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }
    
    public void doRequestShopList() {
    	buffer[0]=Hunt.HCLIT_LISTMYSHOP;
		if (!session.send_packet_c(buffer,0)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }
    
    public void doRequestAnimalList() {
    	buffer[0]=Hunt.HCLIT_REQANIMAL;
		if (!session.send_packet_c(buffer,0)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }
    
    public void doRequestLiveAnimalList() {
    	buffer[0]=Hunt.HCLIT_LISTLIVEANIMAL;
		if (!session.send_packet_c(buffer,0)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
		}
    }
    
    /**
     * The text is optional, so "/e" alone still sends a 1-byte payload holding length 0.
     */
    public void doWriteMessage(String s) {
		StringBuffer work=new StringBuffer();
		String mesg;
    	byte pmesg[]=null;
    	int nlen=0;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			s = Hunt.getToken(s, "\n", work);
			if (work.length() > 0) {
				mesg=work.toString();
		    	try {
		    		pmesg=mesg.getBytes("EUC_JP");
		    	} catch (UnsupportedEncodingException e) {
		    		return;
		    	}
		    	nlen=pmesg.length;
		    	if (nlen>255) {
		    		nlen=255;
		    	}
			}
	    	// This sits outside the inner if, which is why the empty-text case still sends.
	    	buffer[0]=Hunt.HCLIT_WRITEMESG;
	    	buffer[2]=(byte)nlen;
	    	if (nlen>0)
	    		System.arraycopy(pmesg,0,buffer,3,nlen);
		    if (!session.send_packet_c(buffer,1+nlen)) {
			    System.out.println("Can't send packet");
			    Hunt.abort();
		    }
		}
		else {
			Hunt.display_message("[Write message command: syntax error]");
		}
    }
    
    /**
     * This expects "/r <w|i> <slot> [text]"; the optional text runs to the newline.
     */
    public void doDrop(String s) {
		StringBuffer work=new StringBuffer();
		int ntype;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			s = Hunt.getToken(s, " ,", work);
			if (work.length() > 0) {
				ntype=0;
				switch (work.charAt(0)) {
				case 'i':
				case 'I':
					ntype++;
				case 'w': 
				case 'W':
					ntype++;
					break;
				// 'a' explicitly leaves ntype at 0, so it is rejected like any unknown letter.
				case 'a':
				case 'A':
					break;
				}
				if (ntype>0) {
					s = Hunt.getToken(s, " ,", work);
					if (work.length() > 0) {
				    	byte pmesg[]=null;
				    	int nlen=0, objno;
						// A non-numeric slot throws NumberFormatException here.
						objno=Integer.parseInt(work.toString());
						s = Hunt.getToken(s, "\n", work);
						if (work.length() > 0) {
							String mesg;
							mesg=work.toString();
					    	try {
					    		pmesg=mesg.getBytes("EUC_JP");
					    	} catch (UnsupportedEncodingException e) {
					    		return;
					    	}
					    	nlen=pmesg.length;
					    	if (nlen>255) {
					    		nlen=255;
					    	}
						}
				    	// For "/r w 4" the payload is type 0, slot 4 and length 0, giving 3 bytes;
				    	// any text adds its length.
				    	buffer[0]=Hunt.HCLIT_DROPOBJ;
				    	buffer[2]=(byte)(ntype-1);
				    	buffer[3]=(byte)objno;
				    	buffer[4]=(byte)nlen;
				    	if (nlen>0) {
				    		System.arraycopy(pmesg,0,buffer,5,nlen);
				    	}
					    if (!session.send_packet_c(buffer,3+nlen)) {
						    System.out.println("Can't send packet");
						    Hunt.abort();
					    }
					}
					else {
						Hunt.display_message("[Drop command: no find slot number]");	
					}
				}
				else {
					Hunt.display_message("[Drop command: illegal type]");
				}
			}
		}
		else {
			Hunt.display_message("[Drop command: syntax error]");
		}
    }
    
    /**
     * The mail number is optional and defaults to 0. A reader window is created only after a
     * successful send and handed to the receive task; the flag is false here and true in
     * doReadArticle.
     */
    public void doReadMail(String s) {
		StringBuffer work=new StringBuffer();
		int num;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			num=0;
			s = Hunt.getToken(s, "\n", work);
			if (work.length() > 0) {
				num=Integer.parseInt(work.toString());
			}
		    buffer[0]=Hunt.HCLIT_READMAIL;
	    	buffer[2]=(byte)num;
		    if (!session.send_packet_c(buffer,1)) {
			    System.out.println("Can't send packet");
			    Hunt.abort();
		    }
		    else {
		    	HuntReadWnd wnd=new HuntReadWnd(false);
		    	Hunt.getRecvTask().set_readwnd(wnd);		
		    }
		}
    }
    
    public void doListMail() {
	    buffer[0]=Hunt.HCLIT_LISTMAIL;
	    if (!session.send_packet_c(buffer,0)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
	    }
    }

    /**
     * This mirrors doReadMail, with the board read code and a window built with true.
     */
    public void doReadArticle(String s) {
		StringBuffer work=new StringBuffer();
		int num;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			num=0;
			s = Hunt.getToken(s, "\n", work);
			if (work.length() > 0) {
				num=Integer.parseInt(work.toString());
			}
		    buffer[0]=Hunt.HCLIT_BBS_READ;
	    	buffer[2]=(byte)num;
		    if (!session.send_packet_c(buffer,1)) {
			    System.out.println("Can't send packet");
			    Hunt.abort();
		    }
		    else {
		    	HuntReadWnd wnd=new HuntReadWnd(true);
		    	Hunt.getRecvTask().set_readwnd(wnd);
		    }
		}
    }

    public void doListArticle() {
	    buffer[0]=Hunt.HCLIT_BBS_LIST;
	    if (!session.send_packet_c(buffer,0)) {
		    System.out.println("Can't send packet");
		    Hunt.abort();
	    }
    }

    /**
     * The number defaults to 0 when absent. No window is opened.
     */
    public void doDeleteMail(String s) {
		StringBuffer work=new StringBuffer();
		int num;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			num=0;
			s = Hunt.getToken(s, "\n", work);
			if (work.length() > 0) {
				num=Integer.parseInt(work.toString());
			}
		    buffer[0]=Hunt.HCLIT_DELETEMAIL;
	    	buffer[2]=(byte)num;
		    if (!session.send_packet_c(buffer,1)) {
			    System.out.println("Can't send packet");
			    Hunt.abort();
		    }
		}
    }
    
    /**
     * This expects "/t <user> <score>", and the payload is the padded name plus 4 score bytes. A
     * missing name or score sends nothing and shows no message.
     */
    public void doTransferScore(String s) {
		StringBuffer work=new StringBuffer();
		String username;
		long score;
		byte pusername[];
		int nlen;
		int n;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			s = Hunt.getToken(s, " ,", work);
			if (work.length() > 0) {
				username=work.toString();
		    	try {
		    		pusername=username.getBytes("EUC_JP");
		    	} catch (UnsupportedEncodingException e) {
		    		return;
		    	}
		    	nlen=pusername.length;
				s = Hunt.getToken(s, "\n", work);
				if (work.length() > 0) {
					n=2;
					score=Long.parseLong(work.toString());
			    	buffer[0]=Hunt.HCLIT_TRANSFERSCORE;
			    	if (nlen>Hunt.USERNAME_LEN) {
			    		nlen=Hunt.USERNAME_LEN;
			    	}
			    	System.arraycopy(pusername,0,buffer,n,nlen);
			    	n+=nlen;
					while (nlen<Hunt.USERNAME_LEN) {
						buffer[n++]=0;
						nlen++;
					}
			    	// The score starts at 2+USERNAME_LEN, and n+=4 accounts for its four bytes so
			    	// that n-2 is USERNAME_LEN+4.
			    	Hunt.htonl(score,buffer,n);
			    	n+=4;
				    if (!session.send_packet_c(buffer,n-2)) {
					    System.out.println("Can't send packet");
					    Hunt.abort();
				    }
				}
			}
		}
    }

    /**
     * The name runs to the newline and is cut or zero-padded to exactly ANIMALNAME_LEN bytes, so
     * the payload length is always ANIMALNAME_LEN.
     */
    public void doChangeAnimalName(String s) {
		StringBuffer work=new StringBuffer();
		String newname;
		byte pnewname[];
		int n,nlen;
		s = Hunt.getToken(s, " ,", work);
		if (work.length() > 0) {
			s = Hunt.getToken(s, "\n", work);
			if (work.length() > 0) {
				n=2;
				newname=work.toString();
				try {
					pnewname=newname.getBytes("EUC_JP");
				} catch (UnsupportedEncodingException e) {
					return;
				}
				buffer[0]=Hunt.HCLIT_CHANGEANIMAL;
		    	nlen=pnewname.length;
		    	if (nlen>Hunt.ANIMALNAME_LEN) {
		    		nlen=Hunt.ANIMALNAME_LEN;
		    	}
				System.arraycopy(pnewname,0,buffer,n,nlen);
				n+=nlen;
				while (nlen<Hunt.ANIMALNAME_LEN) {
					buffer[n++]=0;
					nlen++;
				}
				if (!session.send_packet_c(buffer,n-2)) {
					System.out.println("Can't send packet");
					Hunt.abort();
				}
			}
		}
		else {
			Hunt.display_message("[Change animal name command: syntax error]");
		}
    }
    
    /**
     * If the EUC_JP charset is unavailable, this returns without sending anything.
     */
    public void tryLogin(String username, String password) {
    	int n;
    	byte pusername[];
    	byte ppassword[];
    	int nlen;
    	try {
    		n=2;
    		pusername=username.getBytes("EUC_JP");
    		ppassword=password.getBytes("EUC_JP");
    	} catch (UnsupportedEncodingException e) {
    		return;
    	}
    	// Payload: 16-byte user name, 16-byte password, a reserved 0 and the protocol version 4,
    	// for 34 bytes. Longer names and passwords are cut to 16 bytes.
    	buffer[0]=Hunt.HCLIT_LOGIN;
    	nlen=pusername.length;
    	if (nlen>Hunt.USERNAME_LEN) {
    		nlen=Hunt.USERNAME_LEN;
    	}
    	System.arraycopy(pusername,0,buffer,n,nlen);
    	n+=nlen;
		while (nlen<Hunt.USERNAME_LEN) {
				buffer[n++]=0;
				nlen++;
		}
    	nlen=ppassword.length;
    	if (nlen>Hunt.PASSWORD_LEN) {
    		nlen=Hunt.PASSWORD_LEN;
    	}
		System.arraycopy(ppassword,0,buffer,n,nlen);
		n+=nlen;
		while (nlen<Hunt.PASSWORD_LEN) {
			buffer[n++]=0;
			nlen++;
		}
		buffer[n++]=0;	//Reserved
		buffer[n++]=Hunt.HPROTOCOL_VERSION;
		if (!session.send_packet_c(buffer,n-2)) {
			System.out.println("Can't send packet");
			Hunt.abort();
		}
    }

    /**
     * This has the same name and password fields as tryLogin. roletype is narrowed to its low 8
     * bits, and an unavailable charset sends nothing.
     */
    public void makeNewUser(String username, String password, int roletype) {
    	int n;
    	byte pusername[];
    	byte ppassword[];
    	int nlen;
    	try {
    		n=2;
    		pusername=username.getBytes("EUC_JP");
    		ppassword=password.getBytes("EUC_JP");
    	} catch (UnsupportedEncodingException e) {
    		return;
    	}
    	buffer[0]=Hunt.HCLIT_NEWUSER;
    	nlen=pusername.length;
    	if (nlen>Hunt.USERNAME_LEN) {
    		nlen=Hunt.USERNAME_LEN;
    	}
    	System.arraycopy(pusername,0,buffer,n,nlen);
    	n+=nlen;
		while (nlen<Hunt.USERNAME_LEN) {
				buffer[n++]=0;
				nlen++;
		}
    	nlen=ppassword.length;
    	if (nlen>Hunt.PASSWORD_LEN) {
    		nlen=Hunt.PASSWORD_LEN;
    	}
		System.arraycopy(ppassword,0,buffer,n,nlen);
		n+=nlen;
		while (nlen<Hunt.PASSWORD_LEN) {
			buffer[n++]=0;
			nlen++;
		}
		// After the two 16-byte fields come the class byte, the protocol version 4 and 14 ASCII
		// spaces, for a payload of 48 bytes.
		buffer[n++]=(byte)roletype;
		buffer[n++]=Hunt.HPROTOCOL_VERSION;
		for (int i=0; i<14; i++)
			buffer[n++]=32;
		if (!session.send_packet_c(buffer,n-2)) {
			System.out.println("Can't send packet");
			Hunt.abort();
		}
    }

    /**
     * This sends three phases: a header packet with the padded recipient and a length-prefixed
     * subject, then one body packet per line, then an empty end packet. Any failed send returns
     * false at once without aborting.
     */
    public boolean send_one_mail(String username, String subject, String mesg) {
    	int n,nlen;
    	byte pusername[];
    	byte psubject[];
    	try {
    		pusername=username.getBytes("EUC_JP");
    		psubject=subject.getBytes("EUC_JP");
    	} catch (UnsupportedEncodingException e) {
    		return false;
    	}

    	n=2;
    	buffer[0]=Hunt.HCLIT_SENDMAIL;
    	nlen=pusername.length;
    	if (nlen>Hunt.USERNAME_LEN) {
    		nlen=Hunt.USERNAME_LEN;
    	}
    	System.arraycopy(pusername,0,buffer,n,nlen);
    	n+=nlen;
		while (nlen<Hunt.USERNAME_LEN) {
			buffer[n++]=0;
			nlen++;
		}
		nlen=psubject.length;
		if (nlen>255) {
			nlen=255;
		}
		buffer[n++]=(byte)nlen;
		if (nlen>0) {
			System.arraycopy(psubject,0,buffer,n,nlen);
			n+=nlen;
		}
		if (!session.send_packet_c(buffer,n-2)) {
			return false;
		}
		// The code is set once before the loop because each pass rewrites only index 2 onward.
		buffer[0]=Hunt.HCLIT_SENDMAILBODY;
		try {
			StringBuffer work=new StringBuffer();
			// The loop ends only when getToken returns null. Each line, empty ones included,
			// becomes a packet with a length byte at index 2 and a payload of 1+length.
			while (mesg!=null) {
				mesg=Hunt.getToken(mesg, "\n", work);
	    		byte p[]=work.toString().getBytes("EUC_JP");
		    	nlen=p.length;
		    	if (nlen>255) {
		    		nlen=255;
		    	}
		    	buffer[2]=(byte)nlen;
		    	if (nlen>0)
		    		System.arraycopy(p,0,buffer,3,nlen);
			    if (!session.send_packet_c(buffer,1+nlen)) {
			    	return false;
			    }
			}
		} catch (UnsupportedEncodingException e) {
		}
		// This is also reached if encoding fails partway through the body, so the end packet
		// follows whatever lines were already sent.
		buffer[0]=Hunt.HCLIT_SENDEND;
	    return session.send_packet_c(buffer,0);
    }

    /**
     * This follows the same three phases as send_one_mail, but the header holds only the
     * length-prefixed subject and there is no recipient.
     */
    public boolean post_one_article(String subject, String mesg) {
    	int n,nlen;
    	byte psubject[];
    	try {
    		psubject=subject.getBytes("EUC_JP");
    	} catch (UnsupportedEncodingException e) {
    		return false;
    	}
    	n=2;
    	buffer[0]=Hunt.HCLIT_BBS_POST;
		nlen=psubject.length;
		if (nlen>255) {
			nlen=255;
		}
		buffer[n++]=(byte)nlen;
		if (nlen>0) {
			System.arraycopy(psubject,0,buffer,n,nlen);
			n+=nlen;
		}
		if (!session.send_packet_c(buffer,n-2)) {
			return false;
		}
		buffer[0]=Hunt.HCLIT_SENDMAILBODY;
		try {
			StringBuffer work=new StringBuffer();
			while (mesg!=null) {
				mesg=Hunt.getToken(mesg, "\n", work);
	    		byte p[]=work.toString().getBytes("EUC_JP");
		    	nlen=p.length;
		    	if (nlen>255) {
		    		nlen=255;
		    	}
		    	buffer[2]=(byte)nlen;
		    	if (nlen>0)
		    		System.arraycopy(p,0,buffer,3,nlen);
			    if (!session.send_packet_c(buffer,1+nlen)) {
			    	return false;
			    }
			}
		} catch (UnsupportedEncodingException e) {
		}
		buffer[0]=Hunt.HCLIT_SENDEND;
	    return session.send_packet_c(buffer,0);
    }    
}
