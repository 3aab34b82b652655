/*
 * Client screens for an online ranking server: a menu, login and registration forms, message
 * screens and a ranking list, all sharing this object as command listener. commandAction
 * dispatches on the mode field, and showMessage records in returnMode where Back should lead.
 * Network requests are plain HTTP GETs run on a Timer thread by DelayedTask after a waiting
 * message is shown, and replies are key=value lines whose result key must equal true. Credentials
 * and the logged-in flag live in static fields and are persisted through SaveManager settings;
 * callers set the return screen, score and app id, then call checkFirstUse.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 <b> 用途： </b> 排名管理器<br>
 <b> 简述： </b> 客户端程序，用来向主服务器发送成绩和显示排名，申请用户名<br>
 */
public class RankForm extends Form implements CommandListener{

	private final MIDlet midlet;
	List menuList=null;
	Display display;//绑定到显示屏幕
	final byte menuMode=0;//菜单模式
	final byte registerMode = 1;//注册模式
	final byte loginMode = 2;//登录模式
	final byte registerSubmitMode=3;//注册提交模式
	final byte loginSubmitMode=4;//登录提交模式
	final byte messageMode=5;//消息模式
	final byte firstUseMode = 6;//首次使用确认模式
	
	/**
	 * Selects which branch of commandAction handles OK and Back; each show method sets it before
	 * changing the screen.
	 */
	byte mode = menuMode;//显示模式
	/**
	 * Mode restored by Back while a message or form is shown; showMessage and the form methods set
	 * it.
	 */
	byte returnMode;//返回的模式
	
	Alert alert = null;
	TextField userNameField = null;//用户名文本框
	TextField passwordField = null;//密码文本框
	TextField emailField = null;//邮件地址文本框
	TextField spareField = null;//备用文本框
	TextField hiddenField = null;
	/**
	 * Credentials, score and app id are static, so every RankForm instance shares them and they
	 * outlive the screens that set them.
	 */
	static String userName = null;//用户名
	static String password = null;//密码
	static String email = null;//邮件地址
	String pendingText = null;
	String pendingNote = null;
	static String serverUrl = "http://203.0.113.10/MIDletServer/";
	static String gameName="Sample_GameRank";//游戏名
	static boolean loggedIn = false;//登录标志
	static long score;//分数
	static String appId;
	
	Displayable returnScreen;
	
	Form currentForm;//当前的form
	private int userNameLength;
	/**
	 * Filled by parseResult from the latest reply and read through getResponseValue; each parse
	 * clears the previous entries first.
	 */
	Hashtable responseValues = new Hashtable();//相应值


	
	private boolean firstUse;
	/**
	 * Must be set before sending a score; the menu refuses to send a score of 0.
	 */
	public void setScore(long score){
		RankForm.score = score;
	}
	/**
	 * Back from the menu or the first-use prompt shows this screen, so it should be set before
	 * checkFirstUse.
	 */
	public void setReturnScreen(Displayable returnScreen){
		this.returnScreen = returnScreen;
	}
	public void setAppId(String appId){
		RankForm.appId = appId;
	}
	/**
	 * Loads the saved login state and credentials, then builds the menu; menu items are matched by
	 * label in commandAction, so their order only changes what the user sees first.
	 */
	public RankForm(MIDlet midlet){
		//midlet,编程工具支持的小程序类,在移动设备开发中，MIDlet是继承自基本视窗的类,为MIDP的java应用程序定义了操作系统的交互方法
		super("");
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		//排名服务器地址可由应用属性Rank-Server-URL指定
		String url = midlet.getAppProperty("Rank-Server-URL");
		// The Rank-Server-URL application property, when present, replaces the built-in base URL
		// for every later request.
		if(url != null){
			serverUrl = url;
		}
		try {
		//未保存登录状态时为未登录
		loggedIn = SaveManager.getSetting("RegisteredOrLogined").equals("true");
		// getSetting yields an empty string for a missing key rather than null, which the
		// empty-string checks on userName and password in commandAction rely on.
		userName = SaveManager.getSetting("UserName");
		password = SaveManager.getSetting("Password");
		email =SaveManager.getSetting("Email");
		// getBooleanSetting treats a missing key as true, so a fresh install counts as first use.
		firstUse = SaveManager.getBooleanSetting("firstUseRanker");
		}catch(Exception e){e.printStackTrace();}
		//创建菜单，菜单项顺序取决于是否已登录
		menuList = new List("菜单",Choice.IMPLICIT);
			// A logged-in user sees sending the score first; otherwise registration comes first.
			if(loggedIn){
				menuList.append("发送分数",null);
				menuList.append("查询排行",null);
				menuList.append("登录",null);
				menuList.append("注册",null);
			}else{
				menuList.append("注册",null);
				menuList.append("发送分数",null);
				menuList.append("查询排行",null);
				menuList.append("登录",null);
			}
			menuList.addCommand(new Command("返回",Command.EXIT,1));
			menuList.addCommand(new Command("确定",Command.OK,1));
			menuList.setCommandListener(this);
			
	}
	/**
	 * 首次使用时提示可能产生的GPRS流量费用
	 *
	 */
	public void checkFirstUse(){
		// Re-reads the stored flag rather than the firstUse field, so the prompt follows the
		// current setting; a missing key reads as true.
		if(SaveManager.getBooleanSetting("firstUseRanker")){
			mode = firstUseMode;
			Form checkForm = new Form("请您确认");
			checkForm.append("使用网络排名系统，可能给您增加几分钱GPRS流量费用。");
			checkForm.addCommand(new Command("确定",Command.OK,1));
			checkForm.addCommand(new Command("取消",Command.CANCEL,1));
			// OK in firstUseMode stores false and opens the menu; Cancel returns to returnScreen
			// without storing, so the prompt appears again next time.
			checkForm.setCommandListener(this);
		    display.setCurrent(checkForm);
		}else{
			SaveManager.putBooleanSetting("firstUseRanker",false);
			showMenu();
		}
	}
	/**
	 * 显示菜单
	 */
	public void showMenu(){
		mode = menuMode;
		display.setCurrent(menuList);
	}
	
	/**
	 * 从指定的url连接获取字符串响应
	 * @param url 连接Url
	 * @return 根据Url返回的字符串结果
	 * @throws IOException
	 */
	String fetchResponse(String url)throws IOException{
		// Opens the URL, reads the whole body and returns it; an IOException while connecting or
		// reading is printed and yields null, which parseResult reports as failure, while an
		// exception from close propagates to the caller.
		HttpConnection conn = null;
		InputStream in = null;
		int ch;
		StringBuffer buf= new StringBuffer();
		String response = null;
		try{
			conn =(HttpConnection)Connector.open(url);
			in = conn.openDataInputStream();
			// Each byte read is appended as one char, with no character-set decoding.
			while ((ch=in.read())!=-1){
				buf.append((char)ch);	
			}
			response = buf.toString();
			response.trim();	
		}catch(IOException ioe){
			System.out.println(ioe);
		}finally{
			// Closes the stream before the connection, on success and failure alike.
			if (in!=null){
				in.close();
			}
			if(conn != null){
				conn.close();
			}
		}	
		return response;
	}
		
	/** 
	 * @param delimtedString 字符串
	 * @param delimiter 分隔符
	 */
	public static String[]split(String delimtedString,String delimiter){
		// Cuts the string at each occurrence of the delimiter and returns the pieces in order,
		// empty ones included; split("a=b=c", "=") gives a, b, c, and a string without the
		// delimiter gives a one-element array.
		Vector elements = new Vector(10);
		
		int offset = delimtedString.indexOf(delimiter);
		while (offset != -1){
			elements.addElement(delimtedString.substring(0,offset));
			// Skips one character past the match, so the method suits single-character delimiters
			// such as the newline and equals sign used here.
			delimtedString = delimtedString.substring(offset + 1);
			offset = delimtedString.indexOf(delimiter);
		}
		// 添加到向量
		elements.addElement(delimtedString);
		// A trailing delimiter leaves an empty last piece: "x\n" split on the newline gives x and
		// an empty string.
		String[]componentStrings = new String[elements.size()];
		for (int i = 0; i <elements.size() ;i++ ){
			componentStrings[i] = (String)elements.elementAt(i);
		}
		return componentStrings;
	}
	/**
	 * 解析排行结果
	 * @param response
	 * @return boolean 解析是否成功
	 */
	public boolean parseResult(String response){
		//如果响应为空
		if(response == null){
			// A null reply, as fetchResponse returns after a network error, counts as failure
			// without touching the stored values.
			return false;
		}
		//清除响应值哈希表
		responseValues.clear();
		//执行响应分割
		String[] responseTokens = split(response,"\n");
		//解析键值对
		for(int i = 0;i < responseTokens.length;i++){
			// Only lines with exactly one equals sign are kept, with key and value trimmed; a line
			// such as a=b=c splits into three parts and is dropped.
			String[] keyValue = split(responseTokens[i],"=");
			if(keyValue.length == 2){
				responseValues.put(keyValue[0].trim(),keyValue[1].trim());
			}
		}
		// Success needs the key result with value true; for the reply "result=true\nPlayerRank=3"
		// this returns true and PlayerRank becomes readable through getResponseValue.
		String value  = (String)responseValues.get("result");
		if(value != null && value.equals("true"))
		{
			return true;
		}
		return false;
	}
	
	/** 向主服务器发提交注册用户名的请求
	 * @param userName 用户名
	 * @param password 密码
	 * @param email 邮件地址
	 */
	public void register(String userName,String password,String email){
		// Runs on the Timer thread from DelayedTask; on success the credentials go into the static
		// fields and settings and the logged-in flag is persisted as true, on failure the flag is
		// cleared.
		try{
			String url = serverUrl
						+ "Register.php?"
						+ "UserName=" + userName
						+ "&Password=" + password
						+ "&Email=" + email;
						
			String result =fetchResponse(url);
			if(parseResult(result)){
			   RankForm.userName = userName;
				RankForm.password = password;
				RankForm.email = email;
				SaveManager.putSetting("UserName",  RankForm.userName);
				SaveManager.putSetting("Password", RankForm.password);
				SaveManager.putSetting("Email", email);
				loggedIn = true;
				SaveManager.putBooleanSetting("RegisteredOrLogined",true);
				// The message returns to registerMode, so Back from it reopens the registration
				// form.
				showMessage(registerMode, "消息", "返回", "注册成功!");
			}else{
				loggedIn=false;
				SaveManager.putBooleanSetting("RegisteredOrLogined",false);
				 showMessage(registerMode, "消息", "返回", "注册失败，请再试!");
			}
	}catch(IOException ex){
		ex.printStackTrace();
		showMessage(registerMode, "错误", "返回", "网络故障,请稍后再试!");
	}
	}
	// 当指定的命令激活时的控制器回调方法
	public void commandAction(Command c, Displayable s) {
		  // 获取命令标签
		  String label = c.getLabel(); 
		  // Commands are told apart by label, not by type, so the OK-type 返回 command on the
		  // ranking list takes the Back branch.
		  if (label.equals("确定")) {
		    switch (mode) {
		      case menuMode:
		        // Dispatch uses the item text, so it does not depend on the menu order chosen in
		        // the constructor.
		        String selection = menuList.getString(menuList.getSelectedIndex());
		        if (selection.equals("登录")) {
		          showLoginForm();
		        } else if (selection.equals("注册")) {
		          showRegisterForm();
		        } else if (selection.equals("发送分数")) {
		        	   if (loggedIn){
							if (score==0){
								showMessage(menuMode, "消息","返回", "您的分数为0，不能发送.");
								// This break leaves the switch, so no request is started for a
								// zero score.
								break;
							}
							startSubmitScore();
							
		        	   }else{
		        		   showMessage(menuMode, "消息", "返回", "请先登录。如果您没有帐号请注册。");
		        	   }
		          
		        } else if (selection.equals("查询排行")){
		          // Querying needs non-empty saved credentials as well as the logged-in flag.
		          if (loggedIn && !userName.equals("") && !password.equals("")) {
		            startRankQuery();
		          } else {
		            showMessage(menuMode, "消息", "返回", "请先登录。如果您没有帐号请注册。");
		          }
		        }
		        break;
		      case loginMode:		       
		        // The typed name and password are saved before the request, so a failed login
		        // reopens the form with them filled in.
		        userName =  userNameField.getString();
		        SaveManager.putSetting("UserName",  userName);
		        SaveManager.putSetting("Password", passwordField.getString());
		        userNameLength =  userName.length();
		        if ( userNameLength == 0) {
		          showMessage(loginMode, "错误", "返回", "请输入用户名");		         
		       
		        } else {
		          startLogin();
		        }
           break;
        // Registration stores all three fields before validating; an empty name is reported before
        // an empty password.
        case registerMode:		       
               userName =  userNameField.getString();
               password = passwordField.getString();
		       email = emailField.getString();
		       SaveManager.putSetting("UserName",  userName);
		       SaveManager.putSetting("Password", password);
		       SaveManager.putSetting("Email", email);
		        userNameLength =  userName.length();
		        if ( userNameLength == 0) {
		          showMessage(registerMode, "错误", "返回", "请输入用户名");
		         
		        } else if (password.length() == 0) {
		          showMessage(registerMode, "错误", "返回", "请输入口令");
		        } else {
		          startRegister();
		        }
		        break;
		      case messageMode:
		        break;
		        // Storing false here keeps checkFirstUse from asking again.
		        case firstUseMode:		
				SaveManager.putBooleanSetting("firstUseRanker",false);
					showMenu();
				   break;
		    }
		  // 处理返回和取消命令
		  } else if (label.equals("返回") || label.equals("取消")) {
		    // Back from the menu or the first-use prompt leaves the ranking screens; from anywhere
		    // else it goes to returnMode.
		    if (mode == menuMode || mode == firstUseMode){
		      display.setCurrent(returnScreen);
		    } else {
		      // returnMode holds the sourceMode of the last showMessage, or menuMode after a form
		      // was built, so Back from a login-failure message rebuilds the login form and Back
		      // from a form returns to the menu.
		      mode = returnMode;
		      if (mode == menuMode) {
		        display.setCurrent(menuList);
		      } else if (mode == registerMode) {
		        showRegisterForm();
		      } else if (mode == loginMode) {
		        showLoginForm();
		      }
		    }
		  }
		}
	
	

	/**
	 * 启动登录
	 */
	private void startLogin(){
		// The waiting message has no command, so the user cannot leave it until the task replaces
		// the screen with a result message.
		showMessage(registerMode, "消息", "", "正在登录，请稍等...");
		Timer resultTimer = new Timer();
		// The request runs on the Timer's own thread after 200 ms, so commandAction returns first
		// and the waiting message gets shown.
		resultTimer.schedule(new DelayedTask(this, DelayedTask.loginSubmitMode),200);
	}

	/**
	 * 启动注册
	 */
	private void startRegister(){
		showMessage(registerMode, "消息", "", "正在注册，请稍等...");
		Timer resultTimer = new Timer();
		// RankForm.registerSubmitMode and DelayedTask.registerSubmitMode both equal 3, so this
		// selects the register branch of DelayedTask.run.
		resultTimer.schedule(new DelayedTask(this, registerSubmitMode), 200);
	}
	/**
	 * 延时执行网络请求的任务类
	 */
	static class DelayedTask extends TimerTask{
		/**
		 * Runs one network request chosen by taskId; the register and login branches read the text
		 * fields of the form built last, so those fields must still refer to it.
		 */
		public void run(){
			switch(taskId){
			case registerSubmitMode:
				outer.register(outer.userNameField.getString(), outer.passwordField.getString(), outer.emailField.getString());
				break;
			case loginSubmitMode:
				outer.login(outer.userNameField.getString(),outer.passwordField.getString());
				break;
			case rankQuery:
				outer.showRanking();
				break;
			case submitScore:
				outer.submitScore();
			}
			return;
		}
		private final RankForm outer;
	    DelayedTask(RankForm rf ,int taskId){outer = rf; this.taskId=taskId;}
		int taskId;
		/**
		 * Task ids; the values 3 and 4 match RankForm's byte constants of the same names.
		 */
		final static int submitScore=1;
		final static int rankQuery=2;
		final static int registerSubmitMode=3;
		final static int loginSubmitMode=4;
	}
	
		
	/**
	 * Returns null for a key missing from the last parsed reply.
	 */
	public String getResponseValue(String key){
		return (String)responseValues.get(key);
	}
	/**
	 *  查询排行
	 */
	private void startRankQuery(){
		returnMode = menuMode;
		mode = loginSubmitMode;
		// showMessage sets mode to messageMode and returnMode to menuMode, and showRanking leaves
		// both unchanged, so Back from the ranking list leads to the menu.
		showMessage(menuMode, "消息","", "正在发送查询请求,请稍等...");
		Timer resultTimer = new Timer();
		// The ranking request runs on the Timer thread after 200 ms.
		resultTimer.schedule(new DelayedTask(this, DelayedTask.rankQuery), 200);
	}
	/**
	 * 向主服务器发出登录请求
	 * @param userName 用户名
	 * @param password 密码
	 */
	private void login(String userName,String password){
		// Called from DelayedTask on the Timer thread; success stores the credentials and
		// logged-in flag and returns toward the menu, failure clears the flag and returns toward
		// the login form.
		try{
			String url = serverUrl
						+ "login_backend.php?"
						+ "UserName=" + userName
						+ "&Password=" + password;
				String result = fetchResponse(url);
				if(parseResult(result)){ 
				   			   
					RankForm.userName = userName;
					RankForm.password = password;
					SaveManager.putSetting("UserName",  RankForm.userName);
					SaveManager.putSetting("Password", RankForm.password);
					loggedIn = true;
					SaveManager.putBooleanSetting("RegisteredOrLogined",true);
					showMessage(menuMode,"消息", "返回", "登录成功");
					
				}else{
					loggedIn = false;
					SaveManager.putBooleanSetting("RegisteredOrLogined",false);
					showMessage(loginMode, "消息", "返回", "登录失败");
				}
	}catch(IOException ex){
		// A network error leaves the logged-in flag as it was.
		showMessage(loginMode, "消息", "返回", "网络故障，请稍后再试");
	}
  }	
	

	/**
	 * 显示登录表单
	 */
	private void showLoginForm(){
		// Back from the form returns to the menu.
		returnMode=menuMode;
		mode=loginMode;
		currentForm= new Form("登录");
		// Both fields accept at most 10 characters.
		userNameField=new TextField("用户名","",10,TextField.ANY);
		passwordField=new TextField("密码","",10,TextField.ANY);
		// Prefills from saved settings, which commandAction updates before each login attempt.
		userNameField.setString(SaveManager.getSetting("UserName"));
		passwordField.setString(SaveManager.getSetting("Password"));
		currentForm.append(userNameField);
		currentForm.append(passwordField);
		
		currentForm.addCommand(new Command("返回",Command.BACK,1));
		currentForm.addCommand(new Command("确定",Command.OK,1));
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);//匹配到前景
		}
	/**
	 * 启动将分数提交到主服务器，使用游戏提交分数的方法
	 */
	private void startSubmitScore(){
		returnMode = menuMode;
		
		mode=registerSubmitMode;
		// The waiting message has no command, so the screen stays until submitScore shows its
		// result.
		showMessage(menuMode, "消息", "", "正在发送您的成绩,请稍等...");
		Timer resultTimer = new Timer();
		// The score request runs on the Timer thread after 500 ms.
		resultTimer.schedule(new DelayedTask(this, DelayedTask.submitScore), 500);
		
	  }	
	/**
	 * 显示排行
	 */
	 public void showRanking(){
		 // Requests the top 10 entries for the stored user and app id and builds a list: the
		 // player's own rank first, then one line per entry.
		 try{
			String url = serverUrl
						+ "AppSort.php?"
						+ "UserName=" + userName
						+ "&Password=" + password
						+ "&AppID=" + appId 
						+ "&TopNum=" + 10;
			String result = fetchResponse(url);
			if(parseResult(result)){
				List rankList = new List("排行榜",Choice.IMPLICIT);
				String playerRank =getResponseValue("PlayerRank");
				//如果没有记录
				if(playerRank == null){
					rankList.append("没有您的记录", null);
				}else{
	                 rankList.append("您排第"+ playerRank + "位", null);
				}
				// RankCount gives the number of numbered entries; if it is missing or not a
				// number, parseInt throws and the catch below shows the network-failure message.
				int rankCount = Integer.parseInt(getResponseValue("RankCount"));
				for (int i = 0;i < rankCount;i++){
					// Entry n reads the keys n_UserName and n_Score; for n = 1 the line is "1" and
					// two spaces, then the name, a space and the score.
					rankList.append(""+ (i+1) + "  " + getResponseValue(""+(i+1)+"_UserName")
							+ " " + getResponseValue(""+(i+1) + "_Score"),null);
				}
				// This command is OK type but labelled 返回, so commandAction treats it as Back.
				rankList.addCommand(new Command("返回",Command.OK,1));
				rankList.setCommandListener(this);
				display.setCurrent(rankList);
				
			}else{
				showMessage(menuMode, "消息", "返回", "查询失败，请稍后再试!");
			}
		 }catch(Exception e){
			   showMessage(menuMode, "错误", "返回", "发送失败,网络故障!");
		   }
		
	}
	 
  
	 /**
	  * 显示消息
	  * @param sourceMode 返回时回到的模式
	  * @param title 标题
	  * @param cmd 命令标签，为空时不添加命令
	  * @param text 内容
	  */
	private void showMessage(byte sourceMode, String title, String cmd, String text) {
			//显示(消息)
			mode = messageMode;
			// Records where Back should lead; mode becomes messageMode, so OK does nothing while
			// the message is shown.
			returnMode = sourceMode;
			Form msgForm = new Form(title);
			//显示消息的文本。
			msgForm.append(text);
			// With a null or empty label no command and no listener are attached, which makes the
			// message a waiting screen that only code can replace.
			if (cmd != null && !cmd.equals("")){
				msgForm.addCommand(new Command(cmd, Command.BACK, 1));
				msgForm.setCommandListener(this);
			}

			//刷新当前屏幕为 表单
			display.setCurrent(msgForm);
	}
		
	/**
	 * 提交分数
	 */
	private void submitScore(){
			// Sends the static score with the stored credentials and app id; any exception,
			// including a failed connection, ends in the network-failure message.
			try{
			String   url =serverUrl
						+ "AddScore.php?"
						+ "UserName=" + userName
						+ "&Password=" + password
						+ "&Score=" + score
						+ "&AppID=" + appId;				
			String result = fetchResponse(url);
			// Every outcome returns to the menu through Back.
			if(parseResult(result)){
				showMessage(menuMode, "消息", "返回", "发送成功!");
				
			}else {
				showMessage(menuMode, "消息", "返回", "发送失败!");
			}
			
		}catch(Exception e){
			   showMessage(menuMode, "错误", "返回", "发送失败,网络故障!");
		   
	    }
	 }
	
    /**
     * 显示注册表单
     */
	private void showRegisterForm(){
		
		returnMode = menuMode;
		mode = registerMode;
		currentForm = new Form("注册");
		
		userNameField = new TextField("用户名","",10, TextField.ANY);
		passwordField = new TextField("密码","",10 ,TextField.ANY);
		// The email field allows 32 characters with the EMAILADDR constraint.
		emailField = new TextField("邮件","",32, TextField.EMAILADDR);
		// Only name and email are prefilled; unlike the login form, the password field starts
		// empty.
		userNameField.setString(SaveManager.getSetting("UserName"));
		emailField.setString(SaveManager.getSetting("Email"));
		currentForm.append(userNameField);
		currentForm.append(passwordField);
		currentForm.append(emailField);
		currentForm.addCommand(new Command("返回",Command.BACK,1));
		currentForm.addCommand(new Command("确定",Command.OK,1));
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);
	}
}
