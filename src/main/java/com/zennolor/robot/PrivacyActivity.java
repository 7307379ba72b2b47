/*
 * Shows one of four fixed legal texts in a title TextView and a body TextView: a privacy policy or
 * a user agreement, each in Chinese or English. onCreate picks which document from a boolean
 * "privacy" flag. The flag comes from the launching intent, or else from the saved state. It picks
 * the language from a boolean stored in the "kidsrobot" shared preferences. onSaveInstanceState
 * writes the flag back under the same key, and back closes the screen. The four texts are instance
 * fields that nothing here changes after construction.
 */
package com.zennolor.robot;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * The only state held is which document to show. The language is read again from preferences on
 * every onCreate, so a changed language setting takes effect the next time this screen is created.
 */
public class PrivacyActivity extends AppCompatActivity {

    /**
     * Chinese privacy policy body, shown when the language preference is false or absent and the
     * flag is false. The leading spaces and doubled "\n" give the indentation and blank lines
     * between paragraphs in the TextView.
     */
    private String zh ="  示例科技有限公司（以下简称“示例科技”）承诺遵守本隐私保护声明，并确保用户个人信息及个人隐私不被泄露。本隐私保护声明旨在披露本软件的隐私政策，并解释用户个人信息收集和使用的有关情况。\n" +
            "\n" +
            "一、本软件收集信息为了向所有用户提供更好的服务，这类信息包括：\n"+
            "\n" +
            "1、设备信息\n"+
            "本软件会收集与设备相关的信息，比如手机类型，系统平台，软件版本等。这些信息都能够帮助我们优化应用的使用体验，并确保用户获得最新的版本功能。\n" +
            "\n" +
            "2、用户交互数据\n"+
            "本软件语音模式，会收集用户的录音。数据分析完毕，返回对应的指令后立即删除，不会保存和分享。\n" +
            "\n" +
            "3、系统权限\n" +
            "为了更好的体验本软件的蓝牙通讯功能，以及AI控制等功能，我们需要您的安卓设备授予以下权限：\n" +
            "（1）GPS信息:设备在进行蓝牙搜索时必须开启GPS信息才能正常搜索到信号。\n" +
            "（2）蓝牙功能:本软件服务于示例科技样例智能系列产品套装，均需要使用蓝牙功能进行连接。\n" +
            "（3）悬浮窗:本软件需要在所有界面显示蓝牙设备以及电量信息等，因此我们使用了悬浮窗，并且在本软件以外的任何地方均不显示。\n" +
            "（4）录音:语音识别模式需要使用录音功能。\n" +
            "（5）读写存储:对本软件产生的录音，保存在设备内置存储区，应用于语音控制交互上传分析，或者用户使用时自行保存的历史数据。\n" +
            "\n" +
            "二、青少年特别提示\n" +
            "我们建议：任何未成年人参加网上活动应事先取得家长或其法定监护人（以下简称\"监护人\"）的同意。我们将根据国家相关法律法规的规定保护未成年人的相关信息。我们鼓励父母或监护人指导未成年人使用我们的服务。我们建议未成年人鼓励他们的父母或监护人阅读本《隐私政策》，并建议未成年人在提交信息之前寻求父母或监护人的同意和指导。\n" +
            "\n" +
            "三、通知和修订\n" +
            "我们可能适时修改本《隐私政策》的条款，该等修改构成本《隐私政策》的一部分。对于重大变更，我们会提供更显著的通知，您可以选择停止使用我们的服务；在该种情况下，如您仍然继续使用我们的服务的，即表示同意受经修订的本《隐私政策》的约束。\n" +
            "\n" +
            "四、法律管辖\n" +
            "本政策，包括但不限于本政策的订立、效力、解释、履行和争议解决，均应适用中华人民共和国法律（不包括香港特别行政区与澳门特别行政区法律）。\n" +
            "\n" +
            "五、如何联系我们\n" +
            "如您对本政策内容有任何疑问，请通过以下方式与我们联系：（1）电话：000-00000000；（2）邮寄方式：示例市示例区示例路1号。\n" +
            "我们会在收到您的联系信息后及时回复。如您对我们的回复不满意或者是您认为我们对个人信息或用户信息的处理行为损害了您的合法权益，你可以通过向本公司所在地，即示例市示例区人民法院提起诉讼来寻求解决。\n" +
            "\n" +
            "示例科技有限公司\n" +
            "2020年06月03日\n";

    /**
     * Chinese user agreement body, shown when the language preference is false or absent and the
     * flag is true.
     */
    private String zh_user=" 本协议是由您（以下简称“您”）与示例科技有限公司（以下简称“示例科技”）所订立的协议，本协议自您确认接受之时起或自您使用本软件及服务的行为发生之时起（以时间在先者为准）生效。\n"+
    "本协议将对您使用本软件及服务的行为产生法律约束力,如您安装、使用软件将视为您已经知悉、理解并接受本协议的全部内容。因此，请您务必审慎阅读、充分理解各条款的内容，特别是免除或者限制责任的条款、争议解决和法律适用条款等。如果您不同意本协议的任意内容，或者无法准确理解本协议条款的解释，请不要进行任何后续操作。否则，您的使用及任何操作行为，均视为已接受本协议约束。\n"+
    "\n"+
    "一、服务范围\n"+
    "1、本软件应用于示例科技样例智能系列产品。\n" +
            "2、为了向您提供有效的服务，本软件需要链接互联网资源，具体流量费用标准，您需自行向运营商了解相关资费信息，并自行承担相关费用。\n"+
    "\n"+
    "二、软件使用\n"+
    "1、您可以从应用宝官方网站获得本软件，也可以从第三方网站或渠道获取本软件。\n" +
            "2、如果您从未经示例科技授权的其他渠道获取本软件或与本软件名称相同的安装程序，我们无法保证该软件是否可以正常使用，并对与此给您造成的损失不予负责。\n" +
            "3、我们可能为不同的终端设备开发了不同的软件版本，您应当根据实际情况选择下载合适的版本进行安装，且您不得将本软件安装在未经示例科技明示许可的其他终端设备上。由于您未正确安装合适的软件版本所带来的风险及损失，我们不承担任何责任。\n" +
            "\n" +
            "三、行为及内容规范\n"+
    "您在使用本软件及服务过程中，禁止实施包括但不限于以下行为：\n" +
            "1、利用本软件及服务从事反对宪法所确定的基本原则的内容；\n" +
            "2、利用本软件及服务从事危害国家安全，泄露国家秘密，颠覆国家政权，破坏国家统一的内容；\n" +
            "3、利用本软件及服务从事损害国家荣誉和利益的内容；\n" +
            "4、利用本软件及服务从事煽动民族仇恨、民族歧视，破坏民族团结的内容；\n" +
            "5、利用本软件及服务从事破坏国家宗教政策，宣扬邪教和封建迷信的内容；\n" +
            "6、利用本软件及服务从事谣言，扰乱社会秩序，破坏社会稳定的内容；\n" +
            "7、利用本软件及服务从事淫秽、色情、赌博、暴力、凶杀、恐怖或者教唆犯罪的内容；\n" +
            "8、利用本软件及服务从事侮辱或者诽谤他人，侵害他人合法权益的内容；\n" +
            "9、利用本软件及服务上传任何病毒，木马，或者蠕虫等危害网络健康的内容；\n" +
            "10、制作、发布、传播用于窃取本软件及他人专属信息、财产、保密信息的软件；\n" +
            "11、利用本软件批量发表、传送、传播广告信息及垃圾信息；\n" +
            "12、利用本软件发表、传送、传播、储存侵害他人知识产权、商业秘密权等合法权利的内容；\n" +
            "13、其他以任何不合法的方式、为任何不合法的目的、或以任何与本协议不一致的方式使用本软件和和本软件提供的其他服务。\n" +
            "\n" +
            "四、知识产权\n" +
            "1、本软件中包含的任何文本、图片、图形、音频和/或视频资料均受版权、商标和/或其它财产所有权法律的保护，未经相关权利人同意，上述资料均不得在任何媒体直接或间接发布、播放、出于播放或发布目的而改写或再发行，或者被用于其他任何商业目的。\n" +
            "2、本软件的一切权利均属于示例科技，未经本软件的著作权人许可，您不得对该软件进行反向工程（reverse engineer）、反向编译（decompile）或反汇编（disassemble）。\n" +
            "\n" +
            "五、用户信息保护\n" +
            "保护您个人信息是本软件的一项重要原则，我们将会采取合理的措施保护您的个人信息，并对相关信息采用专业加密存储与传输方式，保障您个人信息的安全。有关用户个人信息保护详情参见《隐私政策》，您使用本服务应已了解并接受相关的《隐私政策》。\n" +
            "\n" +
            "六、免责声明\n" +
            "1、示例科技有权利改善或更正本服务任何部分之任何疏漏、错误。\n" +
            "2、对于因不可抗力或本软件不能控制的原因造成的网络服务中断或其它缺陷，示例科技不承担任何法律明确规定以外的责任，但将尽力减少因此而给您造成的损失和影响。\n" +
            "\n" +
            "七、青少年特别提示\n" +
            "青少年您必须遵守全国青少年网络文明公约：要善于网上学习，不浏览不良信息；要诚实友好交流，不侮辱欺诈他人；要增强自护意识，不随意约会网友；要维护网络安全，不破坏网络秩序；要有益身心健康，不沉溺虚拟时空。\n" +
            "\n" +
            "八、协议修改\n" +
            "1、本协议项下的服务由示例科技随时更新，更新后的协议将代替原协议条款，如您不接受修改后的协议条款，您有权选择停止使用服务；一旦您继续使用服务，则表示您已接受经修改的协议条款。当您与和示例科技就本协议发生争议时，应以最新版本的服务协议为准。\n" +
            "2、本软件所提供的服务存在因包括不可抗力、计算机病毒或黑客攻击、系统不稳定、您所在位置、通信线路、或自身运营调整、合作伙伴调整等因素造成的服务中断或不能满足您要求的风险。\n" +
            "3、您与示例科技均有权随时终止本协议，但您之间存在尚未完成交易的除外，示例科技不承担任何责任。\n" +
            "\n" +
            "九、法律管辖\n" +
            "1、本协议的订立、执行和解释及争议的解决均应适用中华人民共和国法律并受中国法院管辖。\n" +
            "2、如双方就本协议内容或其执行发生任何争议，双方应尽量友好协商解决；协商不成时，任何一方均可向示例市示例区人民法院提起诉讼。\n" +
            "\n" +
            "十、其他规定\n" +
            "1、本协议构成双方对本协议之约定事项及其他有关事宜的完整协议，除本协议规定的之外，未赋予本协议各方其他权利。\n" +
            "2、如本协议中的任何条款无论因何种原因完全或部分无效或不具有执行力，本协议的其余条款仍应有效并且有约束力。\n" +
            "\n" +
            "示例科技有限公司\n" +
            "2020年06月03日\n";

    /**
     * English privacy text, shown when the language preference is true and the flag is false.
     */
    private String en = "1. User information disclosure\n" +
            "Respecting the privacy of users is a basic policy of Sample intelligent. Therefore, Sample smart will not disclose, edit or disclose its registration information and non-public content stored in this application without the authorization of legal users, unless:\n" +
            "（1）Relevant laws and regulations or legal service procedures of Sample intelligent;\n" +
            "（2）In case of emergency, in order to protect the rights and interests of users and the public;\n" +
            "（3）To protect the trademark right, patent right and any other legal rights and interests of Sample intelligent;\n" +
            "（4）Other situations requiring disclosure, editing or disclosure of personal information;\n" +
            "Under the following circumstances (including but not limited to), Sample intelligent has the right to use the user's personal information:\n" +
            "（1）Sample intelligence can match user information with third-party data;\n" +
            "（2）Sample intelligence will describe its services to future partners, advertisers and other third parties and for other legitimate purposes by disclosing the aggregate user statistics;\n" +
            "（3）Because the software needs to interact with hardware devices, it will collect general configuration information of mobile phones or tablets, such as model, MAC address, system version, Bluetooth connection, location service, etc.\n";

    /**
     * English user agreement, shown when both the language preference and the flag are true.
     * Unlike the other three texts, it ends without a trailing newline.
     */
    private String en_user="1、 Software use agreement\n" +
            "This agreement is the legal agreement between the user (natural person, legal person or social group) and Sample intelligent on \"cbrickblock\" software product (hereinafter referred to as \"the software product\").\n" +
            "By installing, copying or otherwise using the software product, you agree to be bound by the terms of the agreement. If the user does not agree with the terms of the agreement, please do not use this software product.\n" +
            "2、 Software product protection clause\n" +
            "1）The copyright, other intellectual property rights and other related rights or interests of the software product (including but not limited to the copyright, patent right, trademark right, business secret, etc. which have been obtained or can be obtained in the future) are owned by Sample intelligent. This software product is protected by the copyright law of the people's Republic of China, international copyright treaties and other intellectual property laws and treaties.\n" +
            "。\n" +
            "2）Users shall not: delete all copyright information on the software and other copies; reverse engineer the software, such as disassembly, decompilation, etc;\n" +
            "3）The information content defined by Sample intelligence includes: text, software and voice; the business information provided by the company for users, all of which are protected by copyright, trademark right, and other intellectual property and ownership laws. Therefore, users can only use the content under the authorization of the company, and can not copy, modify, compile the content or create derivative products related to the content without authorization.\n" +
            "4）If you fail to comply with any of the terms of this agreement, smart smart has the right to terminate this Agreement immediately and reserve the right to pursue liability through legal means.\n" +
            "3、Sample intelligent has the final right to interpret and modify the above terms. If the user has any objection to the interpretation or modification of Sample intelligent, he shall immediately stop using the software product.\n" +
            "4、In case of any dispute arising from this agreement, both parties agree to settle it through consultation in accordance with the laws of the people's Republic of China.";


    /**
     * Selects the document: true means a user agreement, false a privacy text. It is a field
     * rather than a local so that onSaveInstanceState can persist it.
     */
    boolean isUser=false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or they find no views
        // to return.
        setContentView(R.layout.activity_privacy);
        TextView title = (TextView) findViewById(R.id.privacy_title);
        TextView mText = (TextView) findViewById(R.id.privacy_text);
        // Whenever getIntent returns an intent, that branch wins, and a missing "privacy" extra
        // then yields false. The saved bundle is only consulted when there is no intent at all.
        if(getIntent()!=null){
            isUser=getIntent().getBooleanExtra("privacy",false);
        }else if(savedInstanceState!=null){
            isUser=savedInstanceState.getBoolean("privacy",false);
        }

        // MODE_PRIVATE limits the preferences file to this app. A missing "language" key defaults
        // to false, which this screen treats as Chinese.
        SharedPreferences preferences = getSharedPreferences("kidsrobot",MODE_PRIVATE);
        boolean language = preferences.getBoolean("language",false);
        // Two traced cases: an extra of privacy=true with language=true skips this branch and ends
        // at the English user agreement titled "User License Agreement". No privacy extra with no
        // stored language gives the Chinese privacy policy.
        if(!language) {
            if(isUser){
                title.setText("用户协议");
                mText.setText(zh_user);
            }else {
                title.setText("隐私政策");
                mText.setText(zh);
            }
        }else{
            if(isUser){
                title.setText("User License Agreement");
                mText.setText(en_user);
            }else {
                title.setText("Privacy clause");
                mText.setText(en);
            }
        }
    }

    /**
     * The public, View-taking signature is the form Android needs for a handler named in a
     * layout's onClick attribute. Calling finish ends this activity, so the activity beneath it in
     * the task reappears.
     */
    public void back(View view){
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Calling super first lets the framework store its own view state before the flag is added
        // to the same bundle.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Uses the same "privacy" key that onCreate reads from both the intent and the bundle,
            // so one name carries the flag through either path.
            outState.putBoolean("privacy", isUser);
        }
    }



}
