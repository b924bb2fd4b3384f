/*
 * Shows a privacy policy screen. onCreate reuses the user-agreement layout, sets the title, and
 * fills the content TextView with the styled text built by getPrivacyPolicyClickableSpan. That
 * text has one 19-character region that is both clickable and colored red. Tapping it sends an
 * ACTION_VIEW intent for a web address. Because LinkMovementMethod is attached to the same
 * TextView, taps on that region reach the span.
 */
package com.example.seh;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

public class PrivacyPolicyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with the user agreement screen, so it must contain views with the
        // ids tv_title and content.
        setContentView(R.layout.activity_useragreement);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("隐私政策");
        TextView useragreement_content = findViewById(R.id.content);
        useragreement_content.setText(getPrivacyPolicyClickableSpan());
        // Without a LinkMovementMethod the TextView does not route touch events to ClickableSpan,
        // so the link region would not respond to taps.
        useragreement_content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Wraps the fixed policy text in a SpannableString and attaches a click span and a color span
     * to the same character range.
     */
    private SpannableString getPrivacyPolicyClickableSpan() {
        // The span offsets 1361 and 1380 used below index into this exact string. Editing text
        // before or inside that range changes which characters become the link. An end offset
        // beyond the string length makes setSpan throw.
        String privacyPolicyStr = "" +
                "本应用深知个人信息的重要性，并将尽最大责任保护您的个人信息安全。鉴于您对我们的信任，我们将恪守权责一致原则、目的明确原则、选择同意原则、最少够用原则、确保安全原则、主体参与原则、公开透明原则等来保护您的个人信息。同时我们承诺，我们采用业界成熟的安全标准，采取相应的安全保护措施来保护您的个人信息。在使用我们的产品（或服务）前，请仔细阅读并理解《用户服务协议》和《隐私政策》。\n" +

                "（一）帮助您成为我们的用户\n" +
                "1、注册服务\n" +
                "为帮助您成为我们的用户，以便我们为您提供用户服务。您需要提供手机号码创建用户名和密码（或验证码）以成为我们的注册用户。\n" +
                "2、第三方授权登录\n" +
                "为方便您登录软考助手账号，您还可以通过第三方账号（包括微博、微信、QQ）登录软考助手。为实现前述目的，您理解并同意我们将从第三方获取并收集您的第三方账号信息，如昵称、头像等您在授权界面同意授予的信息。\n" +

                "（二）为您提供试题浏览和搜索服务\n" +
                "1、试题浏览\n" +
                "在您使用我们服务过程中，为识别账号异常状态、了解产品适配性、向您提供更契合您需求的页面展示和搜索结果，同时基于文件缓存、日志存储等基础运营需求，我们需要获得您的公共区域读写权限，并可能会自动收集您的使用情况并存储为网络日志信息，包括：\n" +
                "设备信息：我们会根据您在软件安装或使用中的具体操作，接收并记录您所使用的设备相关信息（包括设备型号、操作系统版本、设备设置、MAC地址及IMEI等唯一设备标识符等软硬件特征信息）。\n" +
                "服务日志信息：当您使用我们提供的产品或服务时，我们会自动收集您对我们服务的详细使用情况，作为服务日志保存，包括试题浏览、答题信息、搜索查询，以及IP地址、答题类型、访问日期和时间。\n" +
                "请注意，单独的设备信息、服务日志信息是无法识别特定自然人身份的信息。如果我们将这类非个人信息与其他信息结合用于识别特定自然人身份，或者将其与个人信息结合使用，则在结合使用期间，这类非个人信息将被视为个人信息，除取得您授权或法律法规另有规定外，我们会将这类信息做匿名化、去标识化处理。\n" +
                "此外，我们也会为了不断改进和优化上述的功能来使用您的上述信息。\n" +
                "2、试题搜索\n" +
                "当您使用软考助手搜索服务时，我们会收集您的搜索关键字。为了提供高效的搜索服务，部分搜索关键字及服务日志信息会暂时存储在您的本地存储设备之中，并可向您展示搜索结果内容、搜索历史记录。\n" +

                "（三）更新应用\n" +
                "当您使用软考助手时，我们为向您提供最新的APP版本，需要获得您访问网络的权限，您还需要授权我们可以读写您设备的公共区域及写入系统的权限。我们会在下载完成后提示您进行安装。\n" +

                "（四）客服及问题解决\n" +
                "通过客服咨询等方式与我们联系：当您与我们联系时，我们将收集您提供的咨询内容以及您的设备信息、联系方式（账号、邮箱和内容或您留下的其他联系方式）等信息，以便与您联系或帮助您解决问题，或记录相关问题的处理方案及结果。\n" +

                "（五）第三方SDK隐私协议\n" +
                "我们使用了第三方（上海游昆信息技术有限公司，以下称“MobTech”）MobTech SMSSDK服务为您提供短信验证功能。为了顺利实现该功能，您需要授权MobTechSDK提供对应的服务;在您授权后，MobTech将收集您相关的个人信息。关于MobTech所收集的信息种类、用途、个人信息保护的规则及退出机制等，详见《MobTech官网上的隐私政策条款》。\n" +

                "（六）其他\n" +
                "1、若您提供的信息中含有其他用户的个人信息，在向我们提供这些个人信息之前，您需确保您已经取得合法的授权。\n" +
                "2、若我们将信息用于本政策未载明的其他用途，或者将基于特定目的收集而来的信息用于其他目的，或者我们主动从第三方处获取您的个人信息，均会事先获得您的同意。\n" +
                "若我们从第三方处间接获取您的信息的，我们会在收集前明确以书面形式要求该第三方在已依法取得您同意后收集个人信息，并向您告知共享的信息内容，且涉及敏感信息的在提供给我们使用前需经过您的明确确认，要求第三方对个人信息来源的合法性和合规性作出承诺，如第三方有违反行为的，我们会明确要求对方承担相应法律责任；同时，我们的专业安全团队对个人信息会进行安全加固（包括敏感信息报备、敏感信息加密存储、访问权限控制等）。我们会使用不低于我们对自身用户个人信息同等的保护手段与措施对间接获取的个人信息进行保护。\n" +
                "感谢您花时间了解我们的隐私政策！我们将尽全力保护您的个人信息和合法权益，再次感谢您的信任！";

        SpannableString spannableStringSecond = new SpannableString(privacyPolicyStr);
        // Start is inclusive and end exclusive with SPAN_EXCLUSIVE_EXCLUSIVE, so characters 1361
        // through 1379 (19 of them) respond to taps.
        spannableStringSecond.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("https://www.mob.com/about/policy");
                // ACTION_VIEW with an https Uri lets the system choose an app, typically a
                // browser, to open the page.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the span text in the paint's link color and turns off the default
                // underline that ClickableSpan would otherwise draw.
                ds.setColor(ds.linkColor);//这个可以修改文字的颜色
                ds.setUnderlineText(false);// 不显示下划线
            }
        }, 1361, 1380, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A second span over the identical range also applies red as the foreground color to those
        // 19 characters.
        spannableStringSecond.setSpan(new ForegroundColorSpan(Color.RED), 1361, 1380, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringSecond;

    }

}
